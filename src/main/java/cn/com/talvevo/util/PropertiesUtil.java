/*
 * Reads a properties file into a new map on each call, with no caching and no checks on the
 * values, and wraps any failure in JitGatewayException.
 */
package cn.com.talvevo.util;

import cn.com.talvevo.exception.JitGatewayException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 配置文件读取
 */
public class PropertiesUtil {
	
	/**
	 * 配置文件读取
	 * @param configFilePath 配置文件路径
	 * @return 配置项键值对
	 * @throws JitGatewayException 
	 */
	public static Map<String, Object> read(String configFilePath) throws JitGatewayException {
		Map<String, Object> configMap = new HashMap<String, Object>();
		InputStream in = null;
		try {
			// The path is URL-decoded as UTF-8 first, so for example %20 in it becomes a space
			// before the file is opened.
			configFilePath = URLDecoder.decode(configFilePath, "utf-8");
			in = new FileInputStream(configFilePath);
			Properties props = new Properties();
			props.load(in);			
			Enumeration<Object> enu = props.keys();			
			while (enu.hasMoreElements()) {				
				String key = enu.nextElement().toString();
				configMap.put(key, props.getProperty(key));
			}			
			return configMap;
		} catch (Exception e) {			
			// Covers decoding, missing-file and parse errors alike; the finally block still closes
			// the stream.
			throw new JitGatewayException(e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				System.err.println("关闭流异常：" + e.getMessage());
			}
		}
	}


}
