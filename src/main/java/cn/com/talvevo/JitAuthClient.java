/*
 * Authenticates users against a gateway: random() gets a challenge, authenP7 and authenP1 check a
 * signature over that challenge, and tokenAuth checks a token. Each call builds a fresh
 * JitGatewayUtil, fills its jitGatewayUtilBean, runs one gateway step, then reads authResult and
 * turns it into a raw Map with string keys such as "isSuccess", "errCode", "errDesc", four
 * attribute maps and, for the authen methods, "token". Configuration is loaded by the String
 * constructor into static JitMessageConfig state. The static configItemRightFlag records whether
 * that load worked. The JitMessage overloads write the app id and auth URL into the shared static
 * JitMessageConfig.configMap before delegating.
 */
package cn.com.talvevo;

import cn.com.talvevo.util.JitGatewayUtil;
import cn.com.talvevo.util.JitMessage;
import cn.com.talvevo.util.JitMessageConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds no per-instance state, so any instance sees the configuration and flag loaded by the last
 * String constructor call.
 */
public class JitAuthClient {

	//配置文件格式是否正确标识，默认正确
	private static boolean configItemRightFlag = true;

	/**
	 * 构造方法，用于初始化
	 * @param propertiesURL 配置文件路径
	 */
	public JitAuthClient(String propertiesURL) {
		System.out.println("初始化开始");
		// The flag is static, so a failed load here also disables random and tokenAuth on
		// instances created earlier.
		configItemRightFlag = JitMessageConfig.initConfigBean(propertiesURL);
		System.out.println("初始化结束");
	}
	/**
	 * Loads nothing: the flag keeps whatever value an earlier String constructor set, and stays at
	 * its default true if none ran.
	 */
	public JitAuthClient(){
		
	}
	
	/**产生随机数
	 * 
	 * @return
	 * 		本次认证过程生成的随机数
	 */
	public String random(){
		
		String randNum = null;
		
		// Both a bad configuration and an empty gateway result give "", so callers should treat ""
		// as having no challenge.
		if (!configItemRightFlag) {
			System.out.println("配置文件不正确");
			return "";
		}

		JitGatewayUtil jitGatewayUtil = new JitGatewayUtil();
		System.out.println("生成随机数开始");
		randNum = jitGatewayUtil.generateRandomNumFromGatewayServer();
		
		System.out.println("生成随机数结束，随机数：" +randNum);
		// Anything isNotNull rejects is turned into "", so this method never returns null.
		if(!jitGatewayUtil.isNotNull(randNum)){
			System.out.println("生成随机数为空！");
			return "";
		}else{
			System.out.println("生成随机数结束，成功生成随机数："+randNum);
			return randNum;
		}	
		
	}
	
	/**产生随机数(多组环境用)
	 * 
	 * @return
	 * 		本次认证过程生成的随机数
	 */
	public String random(JitMessage jitMessage){
		
		String randNum = null;
		
		if (!configItemRightFlag) {
			System.out.println("配置文件不正确");
			return "";
		}

		JitGatewayUtil jitGatewayUtil = new JitGatewayUtil();
		System.out.println("生成随机数开始");
		// These values remain in the shared map after this call returns.
		JitMessageConfig.configMap.put(JitMessageConfig.KEY_APP_ID,jitMessage.getAppId());
		JitMessageConfig.configMap.put(JitMessageConfig.KEY_AUTH_URL,jitMessage.getAuthURL());
		randNum = jitGatewayUtil.generateRandomNumFromGatewayServer();
		
		System.out.println("生成随机数结束，随机数：" +randNum);
		if(!jitGatewayUtil.isNotNull(randNum)){
			System.out.println("生成随机数为空！");
			return "";
		}else{
			System.out.println("生成随机数结束，成功生成随机数："+randNum);
			return randNum;
		}	
		
	}

	/**
	 * 使用P7签名方式进行证书认证
	 * 
	 * @param random 本次认证过程生成的随机数
	 * @param signed_data 签名数据，具体格式参见接口文档
	 * @param clientIp 用户浏览器ip
	 * @return 认证结果集合，具体格式参见接口文档
	 */
	public Map authenP7(String random, String signed_data,String clientIp) {
		
		System.out.println("身份认证开始！\n");
		
		//成功认证返回的Map集合
		Map successMap = new HashMap();
		//失败认证返回的Map集合
		Map failMap = new HashMap();

		JitGatewayUtil jitGatewayUtil = new JitGatewayUtil();
		
		// The challenge from random() is sent as original_jsp, so signed_data must be produced
		// over that same string.
		jitGatewayUtil.jitGatewayUtilBean.setAuthMode("cert");
		jitGatewayUtil.jitGatewayUtilBean.setOriginal_jsp(random);
		jitGatewayUtil.jitGatewayUtilBean.setSigned_data(signed_data);
		jitGatewayUtil.jitGatewayUtilBean.setRemoteAddr(clientIp);

		jitGatewayUtil.authP7();
		
		// On failure, errCode and errDesc appear only when isNotNull accepts them, while isSuccess
		// is always the string "false".
		if (!jitGatewayUtil.authResult.isSuccess()) {
			

			if (jitGatewayUtil.isNotNull(jitGatewayUtil.authResult.getErrCode()))
				failMap.put("errCode", jitGatewayUtil.authResult.getErrCode());
			if (jitGatewayUtil.isNotNull(jitGatewayUtil.authResult.getErrDesc()))
				failMap.put("errDesc", jitGatewayUtil.authResult.getErrDesc());
			failMap.put("isSuccess","false");

			System.out.println("身份认证失败，失败原因："+jitGatewayUtil.authResult.getErrDesc());
			return failMap;
		} else {
			// Here String.valueOf yields "true", so isSuccess is stored as a String in both
			// branches.
			successMap.put("isSuccess", String.valueOf(jitGatewayUtil.authResult.isSuccess()));
			
			// The four attribute maps are flattened by getMap in the same way; a null map from
			// authResult would throw inside getMap.
			successMap.put("certAttributeNodeMap", getMap(jitGatewayUtil.authResult.getCertAttributeNodeMap()));
			successMap.put("umsAttributeNodeMap", getMap(jitGatewayUtil.authResult.getUmsAttributeNodeMap()));
			successMap.put("pmsAttributeNodeMap", getMap(jitGatewayUtil.authResult.getPmsAttributeNodeMap()));
			successMap.put("customAttributeNodeMap", getMap(jitGatewayUtil.authResult.getCustomAttributeNodeMap()));
			successMap.put("token", jitGatewayUtil.authResult.getToken());

			System.out.println("身份认证成功，认证信息正常返回！\n");
			System.out.println("身份认证结束！\n");
			System.out.println("认证成功标记:"+jitGatewayUtil.authResult.isSuccess());
			return successMap;
		}
	}

	/**
	 * 使用P7签名方式进行证书认证
	 * （多组、多线程环境应该同步使用初始化和此方法）
	 * @param jitMessage 保存init消息的对象
	 * @param random 本次认证过程生成的随机数
	 * @param signed_data 签名数据，具体格式参见接口文档
	 * @param clientIp 用户浏览器ip
	 * @return 认证结果集合，具体格式参见接口文档
	 */
	public Map authenP7(JitMessage jitMessage, String random, String signed_data, String clientIp) {
		
		// These writes happen before delegating and are not undone, so the app id and URL stay in
		// effect for later calls.
		JitMessageConfig.configMap.put(JitMessageConfig.KEY_APP_ID,jitMessage.getAppId());
		JitMessageConfig.configMap.put(JitMessageConfig.KEY_AUTH_URL,jitMessage.getAuthURL());
		
		return authenP7(random, signed_data,clientIp); 
	}


	
	/**
	 * 获取属性map集合
	 * @param map map集合
	 */
	private static Map getMap(Map<String[], String>  map) {
		
		// Each key is a String array that must have at least two elements. Element 0 becomes the
		// result key, mapped to the value's toString(). A non-null element 1 is stored under the
		// fixed key "上级机构". With entries ["CN",null]→"a" and ["OU","d"]→"b", the result is {CN=a,
		// OU=b, 上级机构=d}. If several entries carry element 1, the one iterated last wins. A null
		// value throws at toString().
		Iterator iter = map.entrySet().iterator();
		
	    Map result = new HashMap();
	    
	    String[] keys = null;
	    
		while (iter.hasNext()) {

			Map.Entry entry = (Map.Entry) iter.next();
			 keys = (String[]) entry.getKey();
			Object val = entry.getValue();
			result.put(keys[0], val.toString());
			if(keys[1] != null){
				result.put("上级机构", keys[1]);
			}
		}
	    
		return result;
		
	}
	
	/**
	 * 智能密钥盘方式认证
	 * @param random 本次认证过程生成的随机数
	 * @param signed_data 签名数据，具体格式参见接口文档
	 * @param certBase64 用户证书，具体格式参见接口文档
	 * @param hashAlg 摘要算法OID，具体格式参见接口文档
	 * @param clientIp 用户浏览器ip
	 * @return 认证结果集合，具体格式参见接口文档
	 */
	public Map authenP1(String random, String signed_data,String certBase64,String hashAlg,String clientIp) {
		
		System.out.println("身份认证开始！\n");
		//成功认证返回的Map集合
		Map successMap = new HashMap();
		//失败认证返回的Map集合
		Map failMap = new HashMap();
		
		JitGatewayUtil jitGatewayUtil = new JitGatewayUtil();
		
		// Same fields as authenP7, plus the digest algorithm and the Base64 certificate, which are
		// passed separately before authP1 runs.
		jitGatewayUtil.jitGatewayUtilBean.setAuthMode("cert");
		jitGatewayUtil.jitGatewayUtilBean.setOriginal_jsp(random);
		jitGatewayUtil.jitGatewayUtilBean.setSigned_data(signed_data);
		jitGatewayUtil.jitGatewayUtilBean.setRemoteAddr(clientIp);
		jitGatewayUtil.jitGatewayUtilBean.setDigestAlg(hashAlg);
		jitGatewayUtil.jitGatewayUtilBean.setCertBase64(certBase64);
		jitGatewayUtil.authP1();
		
		// The result map is built exactly as in authenP7.
		if (!jitGatewayUtil.authResult.isSuccess()) {

			if (jitGatewayUtil.isNotNull(jitGatewayUtil.authResult.getErrCode()))
				failMap.put("errCode", jitGatewayUtil.authResult.getErrCode());
			if (jitGatewayUtil.isNotNull(jitGatewayUtil.authResult.getErrDesc()))
				failMap.put("errDesc", jitGatewayUtil.authResult.getErrDesc());
			failMap.put("isSuccess", "false");

			System.out.println("身份认证失败，失败原因："+jitGatewayUtil.authResult.getErrDesc());
			return failMap;
		} else {
			successMap.put("isSuccess", String.valueOf(jitGatewayUtil.authResult.isSuccess()));
			
			successMap.put("certAttributeNodeMap", getMap(jitGatewayUtil.authResult.getCertAttributeNodeMap()));
			successMap.put("umsAttributeNodeMap", getMap(jitGatewayUtil.authResult.getUmsAttributeNodeMap()));
			successMap.put("pmsAttributeNodeMap", getMap(jitGatewayUtil.authResult.getPmsAttributeNodeMap()));
			successMap.put("customAttributeNodeMap", getMap(jitGatewayUtil.authResult.getCustomAttributeNodeMap()));
			successMap.put("token", jitGatewayUtil.authResult.getToken());
			System.out.println("身份认证成功，认证信息正常返回！\n");
			System.out.println("身份认证结束！\n");
			System.out.println("认证成功标记:"+jitGatewayUtil.authResult.isSuccess());
			return successMap;
		}
	}

	/**
	 * 智能密钥盘方式认证
	 * （多组、多线程环境应该同步使用初始化和此方法）
	 * @param jitMessage 保存init消息的对象
	 * @param random 本次认证过程生成的随机数
	 * @param signed_data 签名数据，具体格式参见接口文档
	 * @param certBase64 用户证书，具体格式参见接口文档
	 * @param hashAlg 摘要算法OID，具体格式参见接口文档
	 * @param clientIp 用户浏览器ip
	 * @return 认证结果集合，具体格式参见接口文档
	 */
	public Map authenP1(JitMessage jitMessage, String random, String signed_data,String certBase64,String hashAlg,String clientIp) {
		
		// As in the authenP7 overload, these settings stay in the shared map after delegation.
		JitMessageConfig.configMap.put(JitMessageConfig.KEY_APP_ID,jitMessage.getAppId());
		JitMessageConfig.configMap.put(JitMessageConfig.KEY_AUTH_URL,jitMessage.getAuthURL());
		
		return authenP1(random, signed_data, certBase64, hashAlg, clientIp);
	}

	/**
	 * Token认证
	 */
	public Map tokenAuth(String token)
	{
		Map successMap = new HashMap();
		
		Map failMap = new HashMap();
		
		// Unlike random, a bad configuration here gives a full failure map with the fixed code
		// D1000005 instead of an empty value.
		if (!configItemRightFlag) {
			failMap.put("errDesc", "加载配置文件发生异常");
			failMap.put("errCode", "D1000005");
			failMap.put("isSuccess","false");
			System.out.println("配置文件不正确");
			return failMap;
		}

		System.out.println("T+A认证开始！\n");

		JitGatewayUtil jitGatewayUtil = new JitGatewayUtil();
		// Only the token is set on the bean; no auth mode, challenge or client address is supplied
		// before tokenSend.
		jitGatewayUtil.jitGatewayUtilBean.setToken(token);
		jitGatewayUtil.tokenSend();
		if (!jitGatewayUtil.authResult.isSuccess()) {
	

			if (jitGatewayUtil.isNotNull(jitGatewayUtil.authResult.getErrCode()))
				failMap.put("errCode", jitGatewayUtil.authResult.getErrCode());
			if (jitGatewayUtil.isNotNull(jitGatewayUtil.authResult.getErrDesc()))
				failMap.put("errDesc", jitGatewayUtil.authResult.getErrDesc());
			failMap.put("isSuccess","false");

			System.out.println("T+A身份认证失败，失败原因："+jitGatewayUtil.authResult.getErrDesc());
			return failMap;
		} else {
			// This success map has the same keys as the authen methods except "token", which is
			// not copied here.
			successMap.put("isSuccess", String.valueOf(jitGatewayUtil.authResult.isSuccess()));
			
			successMap.put("certAttributeNodeMap", getMap(jitGatewayUtil.authResult.getCertAttributeNodeMap()));
			successMap.put("umsAttributeNodeMap", getMap(jitGatewayUtil.authResult.getUmsAttributeNodeMap()));
			successMap.put("pmsAttributeNodeMap", getMap(jitGatewayUtil.authResult.getPmsAttributeNodeMap()));
			successMap.put("customAttributeNodeMap", getMap(jitGatewayUtil.authResult.getCustomAttributeNodeMap()));

			System.out.println("T+A身份认证成功，认证信息正常返回！\n");
			System.out.println("T+A身份认证结束！\n");
			System.out.println("认证成功标记:"+jitGatewayUtil.authResult.isSuccess());
			return successMap;
		}
	}
}
