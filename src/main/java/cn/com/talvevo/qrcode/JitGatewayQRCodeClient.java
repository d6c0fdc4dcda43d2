/*
 * Runs a three-step QR-code login against a gateway over HTTP or HTTPS. generate() fetches a QR
 * image and the code that identifies it. poll(...) takes that code and reports its scan state,
 * plus a token once the state is "3". auth(...) sends the token and code in an XML AuthenService
 * message and returns the user attributes, grouped by namespace. Each call builds its own
 * HttpClient and PostMethod from the shared configuration. Non-200 statuses, gateway errors and
 * parse failures all surface as JitGatewayException.
 */
package cn.com.talvevo.qrcode;

import cn.com.talvevo.exception.JitGatewayException;
import cn.com.talvevo.qrcode.request.AuthQRCodeRequest;
import cn.com.talvevo.qrcode.request.PollQRCodeRequest;
import cn.com.talvevo.qrcode.response.AuthQRCodeResponse;
import cn.com.talvevo.qrcode.response.GenerateQRCodeResponse;
import cn.com.talvevo.qrcode.response.PollQRCodeResponse;
import cn.com.talvevo.util.HTTPSSecureProtocolSocketFactory;
import cn.com.talvevo.util.PropertiesUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 二维码客户端实现
 */

public class JitGatewayQRCodeClient {

	/**
	 * Supplies the base URL that every endpoint path is appended to, and the appId sent in
	 * generate()'s header and in auth()'s message. The setter replaces it without the validate()
	 * check that the constructors apply.
	 */
	private JitQRCodeConfiguration jitQRCodeConfiguration;
	/**
	 * 二维码接口调用工具类初始化
	 * @param jitQRCodeConfiguration  网关配置信息
	 * @throws JitGatewayException
	 */
	public JitGatewayQRCodeClient(JitQRCodeConfiguration jitQRCodeConfiguration) throws JitGatewayException {
		// An invalid configuration fails construction, so a newly built client starts with a
		// non-blank gwUrl and appId.
		if(jitQRCodeConfiguration.validate()){
			this.jitQRCodeConfiguration = jitQRCodeConfiguration;
		}else{
			throw new JitGatewayException("数据错误");
		}
	}
	
	/**
	 * 二维码接口调用工具类初始化
	 * @param filePath  网关配置文件
	 * @throws JitGatewayException
	 */
	public JitGatewayQRCodeClient(String filePath) throws JitGatewayException {
		// Values for the keys gwUrl and appId come from the file through the map constructor; a
		// missing key leaves that field null and makes validate() fail.
		Map<String,Object> map = PropertiesUtil.read(filePath);
		JitQRCodeConfiguration jqc = new JitQRCodeConfiguration(map);
		if(jqc.validate()){
			this.jitQRCodeConfiguration = jqc;
		}else{
			throw new JitGatewayException("数据错误");
		}
	}

	
	
	/**
	 * 生成二维码
	 * @return
	 * @throws JitGatewayException
	 */
	public GenerateQRCodeResponse generate() throws JitGatewayException {
		GenerateQRCodeResponse  response=new GenerateQRCodeResponse();
		// 创建HttpClient
		HttpClient httpClient = new HttpClient();
		PostMethod postMethod = new PostMethod(jitQRCodeConfiguration.getGwUrl()+"/jit_qrcode_generate");
		// 设置请求Header信息
		postMethod.setRequestHeader("appFlag", jitQRCodeConfiguration.getAppId());
		postMethod.setRequestHeader("Connection","close");
		postMethod.setRequestHeader("Content-Type","text/xml;charset=UTF-8");
		// The single Service_Type entry is copied into a NameValuePair array and sent as a form
		// parameter; adding entries to the map adds parameters, in HashMap iteration order.
		Map propsMap = new HashMap();//组装
		propsMap.put("Service_Type", "qrcode_generate");
		Set keySet = propsMap.keySet();
		NameValuePair[] postData = new NameValuePair[keySet.size()];
		int index = 0;
		for (Object key : keySet.toArray()) {
			postData[index++] = new NameValuePair(key.toString(), propsMap.get(key).toString());
		}
		postMethod.addParameters(postData); 

		try {
			URL url = new URL(jitQRCodeConfiguration.getGwUrl());
			// Protocol.registerProtocol is static in commons-httpclient, so this replaces the
			// https handler for every HttpClient in the JVM, not only this request. A URL with no
			// explicit port gives getPort() -1, so 443 is registered.
			if (jitQRCodeConfiguration.getGwUrl()!=null && "https".equals(url.getProtocol()))
            {
			 Protocol https = new Protocol("https", new HTTPSSecureProtocolSocketFactory(),
				(url.getPort() == -1) ? 443 : url.getPort());
			Protocol.registerProtocol("https", https);
            }

			int statusCode = httpClient.executeMethod(postMethod);
			if (statusCode != HttpStatus.SC_OK) {
				System.out.println("生成二维码失败,网关返回状态码："+statusCode);
				throw new JitGatewayException("Connection failed (" + statusCode + ")");
			}
			// The raw response body is the image itself; it is Base64-encoded into a string rather
			// than parsed.
			response.setImage(new String(Base64.encodeBase64(postMethod.getResponseBody())));
			// The QR code value is the first cookie held in the client's state after the request.
			// If the gateway sets no cookie, the index fails and the generic catch wraps the error
			// as a JitGatewayException.
			response.setCode(httpClient.getState().getCookies()[0].getValue());
			System.out.println("生成二维码成功");
		} catch (JitGatewayException e1) {
				throw e1;
		}catch (Exception e) {
			throw new JitGatewayException(e);
		} finally {
			// Runs on success and on every failure path, so the connection is released even when
			// the status check or response handling throws.
			postMethod.releaseConnection();
		}

		return response;
	}
	
	
	/**
	 * 获取扫码状态
	 * @param pollQRCodeRequest
	 * @return
	 * @throws JitGatewayException
	 */
	public PollQRCodeResponse poll(PollQRCodeRequest pollQRCodeRequest) throws JitGatewayException {
		
		// An invalid request fails before any network call is made.
		if(!pollQRCodeRequest.validate()){
			throw new JitGatewayException("数据错误");
		}
		
		PollQRCodeResponse response = new PollQRCodeResponse();
		// 创建HttpClient
		HttpClient httpClient = new HttpClient();
		// The code returned by generate() travels as the jit_qrcode query parameter; no body is
		// sent.
		PostMethod postMethod = new PostMethod(jitQRCodeConfiguration.getGwUrl()+"/jit_qrcode_poll?jit_qrcode="+pollQRCodeRequest.getCode());
		postMethod.setRequestHeader("Connection","close");

		try {
			URL url = new URL(jitQRCodeConfiguration.getGwUrl());
			if (jitQRCodeConfiguration.getGwUrl()!=null && "https".equals(url.getProtocol()))
            {
			 Protocol https = new Protocol("https", new HTTPSSecureProtocolSocketFactory(),
				(url.getPort() == -1) ? 443 : url.getPort());
			Protocol.registerProtocol("https", https);
            }
			int statusCode = httpClient.executeMethod(postMethod);
			if (statusCode != HttpStatus.SC_OK) {
				System.out.println("查询二维码状态失败，网关返回状态码："+statusCode);
				throw new JitGatewayException("Connection failed (" + statusCode + ")");
			}
			InputStream ins = postMethod.getResponseBodyAsStream();//得到返回响应报文的输入流
			// xml文档解析处理
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 禁止解析外部实体
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(ins);
			//从xml文件中取出errorcode
			String error = document.getElementsByTagName("result").item(0).getAttributes()
					.getNamedItem("errorcode").getNodeValue();
			// Only errorcode "0" counts as success; any other value throws, using the errormsg
			// text as the message.
			if(!"0".equals(error)){
				String errorMsg = document.getElementsByTagName("errormsg").item(0).getTextContent();
				System.out.println("查询二维码状态失败："+errorMsg);
				throw new JitGatewayException(errorMsg);
			}else{
				String state = document.getElementsByTagName("qrcode_state").item(0).getTextContent();
				response.setState(state);
				System.out.println("查询二维码状态成功："+state);
				// jit_token is read only when the state is "3"; for any other state the response
				// carries the state and no token.
				if("3".equals(state)){
					String token = document.getElementsByTagName("jit_token").item(0).getTextContent();
					response.setToken(token);
				}
				
			}

		}catch (JitGatewayException e1) {
			throw e1;
		} catch (Exception e1) {
			System.out.println("查询二维码状态失败，异常信息"+e1.getMessage());
			throw new JitGatewayException(e1);
		} finally {
			postMethod.releaseConnection();
		}

		return response;
	}
	
	/**
	 * 执行二维码认证
	 * @param authQRCodeRequest 认证请求对象
	 * @return 用户属性对象
	 */
	public AuthQRCodeResponse auth(AuthQRCodeRequest authQRCodeRequest) throws JitGatewayException {
		
		if(!authQRCodeRequest.validate()){
			throw new JitGatewayException("数据错误");
		}
		
		AuthQRCodeResponse response = new AuthQRCodeResponse();
		String errCode = null;
		String errDesc = null;
		
		// Unlike generate() and poll(), authentication posts to the MessageService path and
		// carries the request as an XML body.
		String authURL = jitQRCodeConfiguration.getGwUrl()+"/MessageService";
		String appId = jitQRCodeConfiguration.getAppId();
		System.out.println("应用标识及网关的认证地址读取成功！\n应用标识："+ appId+"\n认证地址："+ authURL+"\n");
	
	    System.out.println("组装认证请求报文开始");
	    String clientip = authQRCodeRequest.getClientIp();//获取用户客户端IP
	    String token = authQRCodeRequest.getToken();//获取token
	    String code = authQRCodeRequest.getCode();//获取二维码
	    // clientIP is optional and becomes an empty element when null. The token and code go
	    // through escapeXml, so characters such as < or & in them cannot break the message
	    // structure.
	    String sendMsg =
	      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
	      "<message>" +
	      "<head>" +
	      "<version>1.0</version>" +
	      "<serviceType>AuthenService</serviceType>" +
	      "</head>" +
	      "<body>" +
	      "<clientInfo>" +
	      "<clientIP>" + (clientip != null ? escapeXml(clientip) : "") + "</clientIP>" +
	      "</clientInfo>" +
	      "<appId>" +appId + "</appId>" +
	      "<authen>" +
	      "<authCredential authMode=\"qrcode\">" +
	      "<token>" + escapeXml(token) + "</token>" +
	      "<QRCode>"+ escapeXml(code) +"</QRCode>" +
	      "</authCredential>" +
	      "</authen>" +
	      "<accessControl>false</accessControl>" +
	      "<attributes attributeType=\"all\"/>" +
	      "</body>" +
	      "</message>";
	    System.out.println("组装认证请求报文结束");
	    
	    // Declared outside the try so that finally can reach it. It stays null if an exception
	    // occurs before the method object is assigned, which is why release is guarded by a null
	    // check.
	    PostMethod postMethod = null;
	    try{
		    System.out.println("向网关发送认证请求开始");
			HttpClient httpClient = new HttpClient();
			postMethod = new PostMethod(authURL);
			postMethod.setRequestHeader("Connection","close");
			postMethod.setRequestHeader("Content-Type","text/xml;charset=UTF-8");
			postMethod.setRequestBody(sendMsg);
			URL url = new URL(jitQRCodeConfiguration.getGwUrl());
			if (jitQRCodeConfiguration.getGwUrl()!=null && "https".equals(url.getProtocol()))
            {
			 Protocol https = new Protocol("https", new HTTPSSecureProtocolSocketFactory(),
				(url.getPort() == -1) ? 443 : url.getPort());
			Protocol.registerProtocol("https", https);
            }
			int statusCode = httpClient.executeMethod(postMethod);
			System.out.println("向网关发送认证请求结束");
			if (statusCode != HttpStatus.SC_OK) {
				System.out.println("获取用户信息状态失败，网关返回状态码："+statusCode);
				throw new JitGatewayException("Connection failed (" + statusCode + ")");
			}
			System.out.println("读取网关返回的认证响应报文开始");
			InputStream ins = postMethod.getResponseBodyAsStream();//得到返回认证响应报文的输入流
			// xml文档解析处理
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 禁止解析外部实体
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(ins);
			//从xml文件中取出messageState
			String error = document.getElementsByTagName("messageState").item(0).getTextContent();
			// Success is signalled only by a messageState equal to "false"; any other value throws
			// with the messageCode and messageDesc taken from the response.
			if(!"false".equals(error)){
				String errorCode = document.getElementsByTagName("messageCode").item(0).getTextContent();
				String errorDesc = document.getElementsByTagName("messageDesc").item(0).getTextContent();
				System.out.println("获取用户信息状态失败："+ errorCode + errorDesc);
				throw new JitGatewayException(errorCode, errorDesc);
			}
			//得到属性
			NodeList attrs = document.getElementsByTagName("attr");
			// Each attr element is routed by its namespace attribute. The custom-attribute, user
			// and pms namespaces each have their own map, and anything else lands in the cert map.
			// A repeated name in the same map keeps the last value. An attr missing name or
			// namespace raises a NullPointerException, which is then wrapped.
			for(int i = 0;i<attrs.getLength();i++){
				Node node = attrs.item(i);
				String key = node.getAttributes().getNamedItem("name").getNodeValue();
				String nameSpace = node.getAttributes().getNamedItem("namespace").getNodeValue();
				String value = node.getTextContent();
				if("http://www.talvevo.com.cn/gw/custom/attribute".equals(nameSpace)){
					response.getCustomAttributeNodeMap().put(key, value);
				}else if("http://www.talvevo.com.cn/ums/ns/user".equals(nameSpace)){
					response.getUmsAttributeNodeMap().put(key, value);
				}else if("http://www.talvevo.com.cn/pmi/pms".equals(nameSpace)){
					response.getPmsAttributeNodeMap().put(key, value);
				}else{
					response.getCertAttributeNodeMap().put(key, value);
				}
			}
			System.out.println("读取网关返回的认证响应报文结束");
	    }catch (JitGatewayException e1) {
	    	 throw e1;
	    }catch (Exception e) {
	    	throw new JitGatewayException(e);
	    }finally {
	    	if(postMethod != null){
	    		postMethod.releaseConnection();
	    	}
	    }
		
		return response;
	}
	
	// 转义XML特殊字符，null原样返回
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		// "&" must be replaced first so the entities added afterwards are not escaped again. For
		// example, "a<b&c" becomes "a&lt;b&amp;c".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	public JitQRCodeConfiguration getJitQRCodeConfiguration() {
		return jitQRCodeConfiguration;
	}
	public void setJitQRCodeConfiguration(JitQRCodeConfiguration jitQRCodeConfiguration) {
		this.jitQRCodeConfiguration = jitQRCodeConfiguration;
	}
	
}
