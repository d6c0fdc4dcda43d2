/*
 * 身份认证网关的替身（stand-in），不是真实网关：只为让本库的代码在本机跑通。
 * 它只回答本库发送的HTTP/XML请求，不校验任何签名。启动：java stubs/GatewayStub.java PORT
 * 只监听本机回环地址，直到进程被停止。
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GatewayStub {

	private static final String CERT_NS = "http://www.talvevo.com.cn/cert/ns/std";
	private static final String UMS_NS = "http://www.talvevo.com.cn/ums/ns/user";
	private static final SecureRandom RANDOM = new SecureRandom();
	//已发出且未使用的随机数
	private static final Set<String> originals = ConcurrentHashMap.newKeySet();
	//token -> 用户属性报文
	private static final Map<String, String> tokens = new ConcurrentHashMap<>();
	//二维码 -> 扫码用户（未扫码时为空串）
	private static final Map<String, String> scanners = new ConcurrentHashMap<>();
	//二维码 -> 扫码确认后发出的token
	private static final Map<String, String> qrcodeTokens = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/MessageService", GatewayStub::message);
		server.createContext("/jit_qrcode_generate", GatewayStub::generate);
		server.createContext("/jit_qrcode_poll", GatewayStub::poll);
		server.createContext("/jit_qrcode_scan", GatewayStub::scan);
		server.start();
		System.out.println("网关替身已启动，端口：" + args[0]);
	}

	// 随机数与认证请求
	private static void message(HttpExchange exchange) throws IOException {
		String serviceType = "";
		String head;
		String body = "";
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = factory.newDocumentBuilder().parse(exchange.getRequestBody());
			serviceType = text(document, "serviceType");
			if ("OriginalService".equals(serviceType)) {
				String original = fresh();
				originals.add(original);
				body = "<original>" + original + "</original>";
			} else if ("AuthenService".equals(serviceType)) {
				body = authen(document);
			} else {
				throw new Refusal("G0000002", "未知的服务类型：" + serviceType);
			}
			head = "<messageState>false</messageState>";
		} catch (Refusal e) {
			head = refusal(e.code, e.getMessage());
		} catch (Exception e) {
			head = refusal("G0000001", "请求报文格式错误：" + e.getMessage());
		}
		respond(exchange, 200, "text/xml;charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><message><head><version>1.0</version>"
				+ "<serviceType>" + escape(serviceType) + "</serviceType>" + head + "</head><body>" + body + "</body></message>").getBytes(StandardCharsets.UTF_8));
	}

	private static String authen(Document document) throws Exception {
		String authMode = ((Element) document.getElementsByTagName("authCredential").item(0)).getAttribute("authMode");
		if ("cert".equals(authMode)) {
			if (!originals.remove(text(document, "original"))) {
				throw new Refusal("G0000003", "原文不是网关生成的或已使用");
			}
			X509Certificate cert;
			try {
				CertificateFactory factory = CertificateFactory.getInstance("X.509");
				String certBase64 = text(document, "certBase64");
				cert = certBase64 != null
						? (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(certBase64)))
						: (X509Certificate) factory.generateCertificates(new ByteArrayInputStream(Base64.getMimeDecoder().decode(text(document, "signedData")))).iterator().next();
			} catch (Exception e) {
				throw new Refusal("G0000004", "无法读取用户证书");
			}
			Map<String, String> names = new HashMap<>();
			for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
				names.put(rdn.getType().toUpperCase(), rdn.getValue().toString());
			}
			String attrs = attr(CERT_NS, "subject", null, cert.getSubjectX500Principal().getName())
					+ attr(CERT_NS, "issuer", null, cert.getIssuerX500Principal().getName())
					+ attr(CERT_NS, "serialNumber", null, cert.getSerialNumber().toString(16))
					+ attr(UMS_NS, "UserName", names.get("O"), names.get("CN"));
			String token = fresh();
			tokens.put(token, attrs);
			return attrs + "<token>" + token + "</token>";
		} else if ("token".equals(authMode)) {
			String attrs = tokens.get(text(document, "token"));
			if (attrs == null) {
				throw new Refusal("G0000005", "token无效");
			}
			return attrs;
		} else if ("qrcode".equals(authMode)) {
			String code = text(document, "QRCode");
			String token = text(document, "token");
			if (code == null || token == null || !token.equals(qrcodeTokens.get(code))) {
				throw new Refusal("G0000006", "二维码与token不匹配");
			}
			return attr(UMS_NS, "UserName", null, scanners.get(code));
		}
		throw new Refusal("G0000007", "不支持的认证方式：" + authMode);
	}

	// 生成二维码：图片为响应体，二维码放在cookie中
	private static void generate(HttpExchange exchange) throws IOException {
		if (exchange.getRequestHeaders().getFirst("appFlag") == null) {
			respond(exchange, 400, "text/plain;charset=UTF-8", "缺少appFlag".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String code = fresh();
		scanners.put(code, "");
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_BYTE_BINARY);
		for (int i = 0; i < 32 * 32; i++) {
			// The image is a 32 by 32 black and white pattern built from the code's hex digits,
			// not an encoded QR symbol, so no phone app can read it. A scan is instead simulated
			// by calling /jit_qrcode_scan with the code taken from the jit_qrcode cookie. After
			// that call, /jit_qrcode_poll reports state 3 with the token.
			image.setRGB(i % 32, i / 32, Character.digit(code.charAt(i % code.length()), 16) > (i * 7) % 16 ? 0 : 0xFFFFFF);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		exchange.getResponseHeaders().add("Set-Cookie", "jit_qrcode=" + code + "; Path=/");
		respond(exchange, 200, "image/png", png.toByteArray());
	}

	// 查询扫码状态：1 未扫码，3 已扫码确认
	private static void poll(HttpExchange exchange) throws IOException {
		String code = query(exchange).get("jit_qrcode");
		String scanner = code == null ? null : scanners.get(code);
		String result;
		if (scanner == null) {
			result = "<result errorcode=\"1\"><errormsg>二维码不存在</errormsg></result>";
		} else if (scanner.isEmpty()) {
			result = "<result errorcode=\"0\"><qrcode_state>1</qrcode_state></result>";
		} else {
			result = "<result errorcode=\"0\"><qrcode_state>3</qrcode_state><jit_token>" + qrcodeTokens.get(code) + "</jit_token></result>";
		}
		respond(exchange, 200, "text/xml;charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + result).getBytes(StandardCharsets.UTF_8));
	}

	// 手机端扫码并确认：GET /jit_qrcode_scan?jit_qrcode=CODE&user=NAME
	private static void scan(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		String code = query.get("jit_qrcode");
		String user = query.get("user");
		if (code == null || user == null || user.isEmpty() || !scanners.containsKey(code)) {
			respond(exchange, 404, "text/plain;charset=UTF-8", "二维码不存在".getBytes(StandardCharsets.UTF_8));
			return;
		}
		qrcodeTokens.put(code, fresh());
		scanners.put(code, user);
		respond(exchange, 200, "text/plain;charset=UTF-8", "OK".getBytes(StandardCharsets.UTF_8));
	}

	private static String refusal(String code, String desc) {
		return "<messageState>true</messageState><messageCode>" + code + "</messageCode><messageDesc>" + escape(desc) + "</messageDesc>";
	}

	private static String attr(String namespace, String name, String parentName, String value) {
		return "<attr name=\"" + name + "\" namespace=\"" + namespace + "\""
				+ (parentName != null ? " parentName=\"" + escape(parentName) + "\"" : "") + ">" + escape(value) + "</attr>";
	}

	private static String text(Document document, String tagName) {
		NodeList nodes = document.getElementsByTagName(tagName);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	private static String escape(String value) {
		return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String fresh() {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				query.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		return query;
	}

	private static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static class Refusal extends Exception {
		private final String code;

		Refusal(String code, String desc) {
			super(desc);
			this.code = code;
		}
	}
}
