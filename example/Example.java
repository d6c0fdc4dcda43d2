/*
 * 示例：本库的一个调用方。先启动网关替身 java stubs/GatewayStub.java 8990，
 * 再在项目根目录运行 mvn -q test-compile exec:java
 */
import cn.com.talvevo.JitAuthClient;
import cn.com.talvevo.qrcode.JitGatewayQRCodeClient;
import cn.com.talvevo.qrcode.request.PollQRCodeRequest;
import cn.com.talvevo.qrcode.response.GenerateQRCodeResponse;

/**
 * Runs one round trip against a gateway configured by two properties files. JitAuthClient fetches
 * a random value, then JitGatewayQRCodeClient generates a QR code and polls its scan state once,
 * using the code from the generate reply. Failures from these calls leave main as exceptions.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		JitAuthClient authClient = new JitAuthClient("example/auth.properties");
		System.out.println("随机数：" + authClient.random());

		JitGatewayQRCodeClient qrCodeClient = new JitGatewayQRCodeClient("example/qrcode.properties");
		GenerateQRCodeResponse qrCode = qrCodeClient.generate();
		System.out.println("二维码：" + qrCode.getCode());
		PollQRCodeRequest request = new PollQRCodeRequest();
		request.setCode(qrCode.getCode());
		System.out.println("扫码状态：" + qrCodeClient.poll(request).getState());
	}
}
