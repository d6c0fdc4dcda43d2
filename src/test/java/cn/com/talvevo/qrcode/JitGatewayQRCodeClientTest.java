/*
 * Tests JitGatewayQRCodeClient against the GatewayStub server. It covers settings from a file, QR
 * image generation, polling before and after a simulated scan, and QR code authentication with a
 * correct and a wrong token.
 */
package cn.com.talvevo.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.com.talvevo.TestGateway;
import cn.com.talvevo.exception.JitGatewayException;
import cn.com.talvevo.qrcode.request.AuthQRCodeRequest;
import cn.com.talvevo.qrcode.request.PollQRCodeRequest;
import cn.com.talvevo.qrcode.response.GenerateQRCodeResponse;
import cn.com.talvevo.qrcode.response.PollQRCodeResponse;

import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

public class JitGatewayQRCodeClientTest {

	private static JitGatewayQRCodeClient client() throws Exception {
		// Configures the client directly with the base URL and appId rather than from a file.
		return new JitGatewayQRCodeClient(new JitQRCodeConfiguration(TestGateway.url(), "app1"));
	}

	private static PollQRCodeResponse poll(JitGatewayQRCodeClient client, String code) throws JitGatewayException {
		PollQRCodeRequest request = new PollQRCodeRequest();
		request.setCode(code);
		return client.poll(request);
	}

	// 模拟手机端扫码并确认
	private static void scan(String code, String user) throws Exception {
		// The user name is URL-encoded because it is not ASCII; the code is hex and needs no
		// encoding. openStream sends the GET request.
		new URL(TestGateway.url() + "/jit_qrcode_scan?jit_qrcode=" + code + "&user=" + URLEncoder.encode(user, "UTF-8")).openStream().close();
	}

	@Test
	public void settings() throws Exception {
		// The file keys are gwUrl and appId. A blank or missing gwUrl must make the constructor
		// throw.
		String path = TestGateway.properties("gwUrl=" + TestGateway.url() + "\nappId=app1\n");
		assertFalse(new JitGatewayQRCodeClient(path).generate().getCode().isEmpty());
		assertThrows(JitGatewayException.class, () -> new JitGatewayQRCodeClient(TestGateway.properties("gwUrl=\nappId=app1\n")));
		assertThrows(JitGatewayException.class, () -> new JitGatewayQRCodeClient(TestGateway.properties("appId=app1\n")));
	}

	@Test
	public void generate() throws Exception {
		GenerateQRCodeResponse response = client().generate();
		// The image must be Base64 that decodes to at least one byte.
		assertTrue(Base64.decodeBase64(response.getImage()).length > 0);
		assertFalse(response.getCode().isEmpty());
	}

	@Test
	public void poll() throws Exception {
		JitGatewayQRCodeClient client = client();
		String code = client.generate().getCode();
		// State "1" before the scan, then "3" with a token after it.
		assertEquals("1", poll(client, code).getState());
		scan(code, "李四");
		PollQRCodeResponse scanned = poll(client, code);
		assertEquals("3", scanned.getState());
		assertNotNull(scanned.getToken());
		// The test expects the gateway's error message as the exception message for an unknown
		// code. It expects 数据错误 for a blank code, which PollQRCodeRequest.validate rejects after
		// trimming.
		assertEquals("二维码不存在", assertThrows(JitGatewayException.class, () -> poll(client, "unknown")).getMessage());
		assertEquals("数据错误", assertThrows(JitGatewayException.class, () -> poll(client, " ")).getMessage());
	}

	@Test
	public void auth() throws Exception {
		JitGatewayQRCodeClient client = client();
		String code = client.generate().getCode();
		scan(code, "李四");
		AuthQRCodeRequest request = new AuthQRCodeRequest();
		request.setCode(code);
		// The token comes from polling after the scan, as a real caller would obtain it.
		request.setToken(poll(client, code).getToken());
		assertEquals("李四", client.auth(request).getUmsAttributeNodeMap().get("UserName"));
		// The same code with a token the gateway did not issue for it must throw.
		request.setToken("wrong");
		assertThrows(JitGatewayException.class, () -> client.auth(request));
	}
}
