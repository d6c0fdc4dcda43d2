/*
 * Exercises JitAuthClient end to end against the GatewayStub server started by TestGateway. It
 * covers random values, PKCS#7 and P1 certificate authentication, and token authentication. It
 * also checks error codes for unreachable or empty gateway URLs. Each client is built from a
 * temporary properties file, and results are read as maps whose flags are the strings "true" and
 * "false".
 */
package cn.com.talvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.com.talvevo.util.JitMessage;
import cn.com.talvevo.util.JitMessageConfig;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.junit.BeforeClass;
import org.junit.Test;

public class JitAuthClientTest {

	//张三（测试单位）的PKCS#7签名数据，Base64编码
	private static String p7;

	@BeforeClass
	public static void readSignedData() throws Exception {
		// trim() removes a trailing newline from the resource before the Base64 text is sent.
		p7 = new String(Files.readAllBytes(Paths.get(JitAuthClientTest.class.getResource("/p7.b64").toURI()))).trim();
	}

	// configMap是静态的，先清空再按配置文件初始化
	private static JitAuthClient client(String authURL) throws Exception {
		JitMessageConfig.configMap.clear();
		return new JitAuthClient(TestGateway.properties("authURL=" + authURL + "\nappId=app1\n"));
	}

	private static String authURL() throws Exception {
		return TestGateway.url() + "/MessageService";
	}

	/**
	 * Checks that the ums map carries the user name and the parent organisation under 上级机构, and
	 * that the certificate subject contains the CN.
	 */
	private static void assertUser(Map result) {
		assertEquals("true", result.get("isSuccess"));
		Map ums = (Map) result.get("umsAttributeNodeMap");
		assertEquals("张三", ums.get("UserName"));
		assertEquals("测试单位", ums.get("上级机构"));
		assertTrue(((Map) result.get("certAttributeNodeMap")).get("subject").toString().contains("CN=张三"));
	}

	@Test
	public void settingsFromFile() throws Exception {
		// 32 is the length of the stub's random values: 16 random bytes written as two hex digits
		// each.
		assertEquals(32, client(authURL()).random().length());
		// With an empty authURL, the test expects an empty random value and errCode D1000005
		// instead of a network error.
		JitAuthClient client = client("");
		assertEquals("", client.random());
		assertEquals("D1000005", client.tokenAuth("any").get("errCode"));
	}

	@Test
	public void randomFromSettingsOrMessage() throws Exception {
		// Nothing serves port 1 here, so the settings from the file give an empty random value.
		// The JitMessage passed below supplies a working URL and appId for that one call.
		JitAuthClient client = client("http://localhost:1/MessageService");
		assertEquals("", client.random());
		JitMessage message = new JitMessage();
		message.setAppId("app1");
		message.setAuthURL(authURL());
		assertEquals(32, client.random(message).length());
	}

	@Test
	public void authenP7() throws Exception {
		JitAuthClient client = client(authURL());
		Map result = client.authenP7(client.random(), p7, "127.0.0.1");
		assertUser(result);
		assertEquals(32, result.get("token").toString().length());
		// The stub accepts only random values it issued and not yet used, so "unknown" is refused.
		// That refusal must carry errCode and errDesc.
		Map refused = client.authenP7("unknown", p7, "127.0.0.1");
		assertEquals("false", refused.get("isSuccess"));
		assertNotNull(refused.get("errCode"));
		assertNotNull(refused.get("errDesc"));
	}

	@Test
	public void authenP1() throws Exception {
		// An X.509 CertificateFactory also reads PKCS#7 input. The first certificate of the signed
		// data is re-encoded and sent as certBase64.
		Certificate cert = CertificateFactory.getInstance("X.509")
				.generateCertificates(new ByteArrayInputStream(Base64.decodeBase64(p7))).iterator().next();
		String certBase64 = Base64.encodeBase64String(cert.getEncoded());
		JitAuthClient client = client(authURL());
		// When certBase64 is present, the stub reads the user certificate from it rather than from
		// the signed data.
		Map result = client.authenP1(client.random(), "c2lnbmF0dXJl", certBase64, "2.16.840.1.101.3.4.2.1", null);
		assertUser(result);
		assertEquals(32, result.get("token").toString().length());
		// D1000001 is the code JitGatewayUtil.authen sets when the exchange throws.
		Map unreachable = client("http://localhost:1/MessageService").authenP1("r", "c2lnbmF0dXJl", certBase64, "2.16.840.1.101.3.4.2.1", null);
		assertEquals("D1000001", unreachable.get("errCode"));
	}

	@Test
	public void tokenAuth() throws Exception {
		JitAuthClient client = client(authURL());
		// The token of a successful P7 authentication is reused. Because the stub keeps each
		// token's attributes, tokenAuth yields the same user. A null client IP is accepted.
		String token = (String) client.authenP7(client.random(), p7, null).get("token");
		assertUser(client.tokenAuth(token));
		Map refused = client.tokenAuth("unknown");
		assertEquals("false", refused.get("isSuccess"));
		assertNotNull(refused.get("errCode"));
	}
}
