/*
 * Starts a single GatewayStub server per JVM on a free loopback port, and writes temporary
 * properties files for the tests.
 */
package cn.com.talvevo;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 在测试进程中启动网关替身（stubs/GatewayStub.java），所有测试共用一个
 */
public class TestGateway {

	private static String url;

	public static synchronized String url() throws Exception {
		if (url == null) {
			int port;
			// Binding port 0 yields a free port, which is released again before the server binds
			// it.
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			// GatewayStub is in the unnamed package, which a named package cannot import. So it is
			// loaded by name and its main is invoked reflectively. main returns as soon as the
			// server has started.
			Class.forName("GatewayStub").getMethod("main", String[].class).invoke(null, (Object) new String[] {String.valueOf(port)});
			url = "http://localhost:" + port;
		}
		return url;
	}

	// 写一个临时配置文件，返回其路径
	public static String properties(String content) throws IOException {
		File file = File.createTempFile("gateway", ".properties");
		file.deleteOnExit();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
		return file.getPath();
	}
}
