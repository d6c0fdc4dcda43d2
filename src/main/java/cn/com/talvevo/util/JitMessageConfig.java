/*
 * Loads a properties file once into a static map shared by the whole program, and reports whether
 * every entry in it had a non-empty value. initConfigBean reads the file and passes each key to
 * setConfigMapValue, which either stores the value or marks the load as failed. The outcome is
 * kept under KEY_CONFIG_SUCCESS as the string true or false.
 */
package cn.com.talvevo.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 根据配置文件生成全局的配置参数，可供系统其他模块调用
 */
public class JitMessageConfig {
	
	//认证地址
	public static final String KEY_AUTH_URL = "authURL";
	
	//appId
	public static final String KEY_APP_ID = "appId";
	
	//随机数校验码
	public static final String KEY_RANDOM_VERIFICATION= "randomVerification";
	
	//配置项是否全部配置成功，只有全部成功才为true，否则为false
	public static final String KEY_CONFIG_SUCCESS = "configSuccess";
	
	/**
	 * Shared across all callers; it holds the file's keys plus the success flag string.
	 */
	public static Map configMap = new HashMap();
	
	public static boolean initConfigBean(String configFilePath) {
		// Any entry means a load already ran, so the cached flag is returned and configFilePath is
		// ignored, even when that earlier load failed.
		if (!configMap.isEmpty()) {			
			return Boolean.valueOf(configMap.get(KEY_CONFIG_SUCCESS).toString()).booleanValue();
		} 
		// Starts as true; a blank entry or any exception turns it to false.
		configMap.put(KEY_CONFIG_SUCCESS, "true");
		InputStream in = null;
		try {
			configFilePath = URLDecoder.decode(configFilePath, "utf-8");
			in = new FileInputStream(configFilePath);
			Properties props = new Properties();
			props.load(in);
			Enumeration enu = props.keys();
			while (enu.hasMoreElements()) {
				setConfigMapValue(props, enu.nextElement().toString());
			}
			if (Boolean.valueOf(configMap.get(KEY_CONFIG_SUCCESS).toString()).booleanValue()) {
				System.out.println("加载配置文件中配置项成功");
			} else {
				System.out.println("加载配置文件中配置项失败");
			}
		} catch (Exception e) {
			System.out.println("加载配置文件发生异常：");
			System.err.println(e.getMessage());	
			configMap.put(KEY_CONFIG_SUCCESS,"false");
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				System.err.println("关闭流异常：" + e.getMessage());
			}
		}		
		return Boolean.valueOf(configMap.get(KEY_CONFIG_SUCCESS).toString()).booleanValue();
	}
		
	private static void setConfigMapValue(Properties props, String key) {
		if (null != props.get(key) && !props.get(key).toString().equals("")) {			
			configMap.put(key, props.get(key));
		} else {
			System.out.println("配置文件中配置项：" + key + " 不存在或值为空");
			configMap.put(KEY_CONFIG_SUCCESS, "false");
			configMap.put(key, "");
		}
	}
}
