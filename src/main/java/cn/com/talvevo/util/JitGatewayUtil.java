/*
 * Talks to the authentication gateway with XML messages over HTTP or HTTPS. Callers fill
 * jitGatewayUtilBean, then call authP7, authP1 or tokenSend. Each builds a credential fragment,
 * and authen wraps it in an AuthenService body. send adds the envelope, posts it to the URL in
 * JitMessageConfig.configMap and parses the reply. authen then copies the error or the attributes
 * into authResult. generateRandomNumFromGatewayServer uses the same send path but returns its
 * value directly. In every reply, a messageState of false means success.
 */
package cn.com.talvevo.util;

import cn.com.talvevo.exception.JitGatewayException;

import java.net.URL;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 网关接口调用：获取随机数、证书认证及token认证。
 * 认证地址与应用标识取自JitMessageConfig.configMap
 */
public class JitGatewayUtil {

	//认证请求参数
	public JitGatewayUtilBean jitGatewayUtilBean = new JitGatewayUtilBean();

	//认证结果
	public AuthResult authResult = new AuthResult();

	/**
	 * 从网关获取随机数
	 * @return 随机数，失败时为null
	 */
	public String generateRandomNumFromGatewayServer() {
		try {
			Document document = send("OriginalService", "<appId>" + escapeXml(getAppId()) + "</appId>");
			// Only the exact text false counts as success. A reply without messageState gives null
			// here and is reported as a failure.
			if (!"false".equals(getText(document, "messageState"))) {
				System.out.println("获取随机数失败：" + getText(document, "messageCode") + getText(document, "messageDesc"));
				return null;
			}
			return getText(document, "original");
		} catch (Exception e) {
			System.out.println("获取随机数发生异常：" + e.getMessage());
			return null;
		}
	}

	/**
	 * P7签名方式证书认证
	 */
	public void authP7() {
		// Each field is escaped here, so the fragment is already XML and authen inserts it as is.
		// A null field becomes an empty element.
		authen(jitGatewayUtilBean.getAuthMode(),
				"<original>" + escapeXml(jitGatewayUtilBean.getOriginal_jsp()) + "</original>" +
				"<signedData>" + escapeXml(jitGatewayUtilBean.getSigned_data()) + "</signedData>");
	}

	/**
	 * P1签名方式（智能密钥盘）证书认证
	 */
	public void authP1() {
		authen(jitGatewayUtilBean.getAuthMode(),
				"<original>" + escapeXml(jitGatewayUtilBean.getOriginal_jsp()) + "</original>" +
				"<signedData>" + escapeXml(jitGatewayUtilBean.getSigned_data()) + "</signedData>" +
				"<certBase64>" + escapeXml(jitGatewayUtilBean.getCertBase64()) + "</certBase64>" +
				"<digestAlg>" + escapeXml(jitGatewayUtilBean.getDigestAlg()) + "</digestAlg>");
	}

	/**
	 * token认证
	 */
	public void tokenSend() {
		// The authMode attribute is fixed to token; the bean's authMode is not read.
		authen("token", "<token>" + escapeXml(jitGatewayUtilBean.getToken()) + "</token>");
	}

	/**
	 * 字符串非null且非空白
	 */
	public boolean isNotNull(String s) {
		return s != null && !s.trim().equals("");
	}

	// 发送认证请求，结果写入authResult
	private void authen(String authMode, String credential) {
		// Only the credential fragment goes in raw. clientIP, appId and authMode are escaped, so a
		// null remote address yields an empty clientIP.
		String body =
			"<clientInfo>" +
			"<clientIP>" + escapeXml(jitGatewayUtilBean.getRemoteAddr()) + "</clientIP>" +
			"</clientInfo>" +
			"<appId>" + escapeXml(getAppId()) + "</appId>" +
			"<authen>" +
			"<authCredential authMode=\"" + escapeXml(authMode) + "\">" + credential + "</authCredential>" +
			"</authen>" +
			"<accessControl>false</accessControl>" +
			"<attributes attributeType=\"all\"/>";
		try {
			Document document = send("AuthenService", body);
			// authResult is not reset anywhere in this class. Reusing one instance keeps the
			// token, success flag and map entries of an earlier call next to the new error.
			if (!"false".equals(getText(document, "messageState"))) {
				authResult.setErrCode(getText(document, "messageCode"));
				authResult.setErrDesc(getText(document, "messageDesc"));
				return;
			}
			//得到属性，按命名空间分组，键为{属性名, 上级机构}
			NodeList attrs = document.getElementsByTagName("attr");
			for (int i = 0; i < attrs.getLength(); i++) {
				Node node = attrs.item(i);
				// name and namespace must exist. For a missing attribute, getNamedItem gives null
				// and getNodeValue throws. The catch below then reports D1000001.
				String name = node.getAttributes().getNamedItem("name").getNodeValue();
				String nameSpace = node.getAttributes().getNamedItem("namespace").getNodeValue();
				Node parent = node.getAttributes().getNamedItem("parentName");
				// For <attr name="UserName" namespace=".../ums/ns/user" parentName="Org">A</attr>,
				// the ums map gets key {UserName, Org} and value A. Without parentName, the second
				// element is null.
				String[] key = {name, parent != null ? parent.getNodeValue() : null};
				Map<String[], String> map;
				// Namespaces are compared exactly. Any namespace other than these three lands in
				// the cert map.
				if ("http://www.talvevo.com.cn/gw/custom/attribute".equals(nameSpace)) {
					map = authResult.getCustomAttributeNodeMap();
				} else if ("http://www.talvevo.com.cn/ums/ns/user".equals(nameSpace)) {
					map = authResult.getUmsAttributeNodeMap();
				} else if ("http://www.talvevo.com.cn/pmi/pms".equals(nameSpace)) {
					map = authResult.getPmsAttributeNodeMap();
				} else {
					map = authResult.getCertAttributeNodeMap();
				}
				map.put(key, node.getTextContent());
			}
			// Null when the reply has no token element. success is set only after every attribute
			// is stored.
			authResult.setToken(getText(document, "token"));
			authResult.setSuccess(true);
		} catch (Exception e) {
			// Any exception ends here: a refused connection, a non-200 status, a parse error or a
			// missing attribute. Attributes already put into the maps stay there.
			authResult.setErrCode("D1000001");
			authResult.setErrDesc("与网关通信发生异常：" + e.getMessage());
		}
	}

	// 组装报文并发送到认证地址，返回解析后的响应报文
	private Document send(String serviceType, String body) throws Exception {
		// configMap is static and read on every call, so a changed URL applies to the next
		// request.
		String authURL = (String) JitMessageConfig.configMap.get(JitMessageConfig.KEY_AUTH_URL);
		String sendMsg =
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<message>" +
			"<head>" +
			"<version>1.0</version>" +
			"<serviceType>" + serviceType + "</serviceType>" +
			"</head>" +
			"<body>" + body + "</body>" +
			"</message>";
		System.out.println("向网关发送请求开始，认证地址：" + authURL);
		HttpClient httpClient = new HttpClient();
		PostMethod postMethod = new PostMethod(authURL);
		try {
			// Each call makes a new HttpClient, so the connection is not reused; the header asks
			// the server to close it after the reply.
			postMethod.setRequestHeader("Connection","close");
			postMethod.setRequestHeader("Content-Type","text/xml;charset=UTF-8");
			postMethod.setRequestBody(sendMsg);
			URL url = new URL(authURL);
			// registerProtocol changes a JVM-wide table, so https handling for every
			// commons-httpclient user in the process is replaced. A URL without a port gives -1,
			// which maps to 443; a URL with port 8443 registers 8443.
			if ("https".equals(url.getProtocol())) {
				Protocol https = new Protocol("https", new HTTPSSecureProtocolSocketFactory(),
					(url.getPort() == -1) ? 443 : url.getPort());
				Protocol.registerProtocol("https", https);
			}
			int statusCode = httpClient.executeMethod(postMethod);
			System.out.println("向网关发送请求结束");
			// Any status but 200, a 302 or a 500 alike, becomes a JitGatewayException that the
			// callers catch.
			if (statusCode != HttpStatus.SC_OK) {
				throw new JitGatewayException("Connection failed (" + statusCode + ")");
			}
			// xml文档解析处理
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 禁止解析外部实体
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The body is parsed before the finally block releases the connection. Releasing first
			// would discard the unread response.
			return builder.parse(postMethod.getResponseBodyAsStream());
		} finally {
			postMethod.releaseConnection();
		}
	}

	/**
	 * Null when appId is not configured; escapeXml then sends an empty appId element.
	 */
	private static String getAppId() {
		return (String) JitMessageConfig.configMap.get(JitMessageConfig.KEY_APP_ID);
	}

	// 取第一个同名元素的文本，没有时为null
	private static String getText(Document document, String tagName) {
		NodeList nodes = document.getElementsByTagName(tagName);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	// 转义XML特殊字符，null转为空串
	private static String escapeXml(String value) {
		if (value == null) {
			return "";
		}
		// & is replaced first so the entities made by the later replacements are not escaped
		// again: a<b becomes a&lt;b, not a&amp;lt;b.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
