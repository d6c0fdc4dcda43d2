/*
 * Supplies TLS sockets to commons-httpclient by delegating every variant to the JVM's default
 * SSLSocketFactory. Certificate trust and protocols therefore follow the JVM's default SSL
 * settings. JitGatewayUtil registers this factory for https before each https request.
 */
package cn.com.talvevo.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * https连接工厂，使用JVM默认的SSL设置（由JVM的信任库校验网关证书）
 */
public class HTTPSSecureProtocolSocketFactory implements SecureProtocolSocketFactory {

	/**
	 * getDefault returns the JVM-wide default factory typed as SocketFactory, hence the cast.
	 */
	private SSLSocketFactory getSocketFactory() {
		return (SSLSocketFactory) SSLSocketFactory.getDefault();
	}

	public Socket createSocket(String host, int port) throws IOException {
		return getSocketFactory().createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return getSocketFactory().createSocket(host, port, localAddress, localPort);
	}

	/**
	 * 连接超时取自HttpConnectionParams，0表示不限
	 */
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException {
		int timeout = params.getConnectionTimeout();
		if (timeout == 0) {
			return createSocket(host, port, localAddress, localPort);
		}
		// With a nonzero timeout, the socket is created unconnected and bound first. It then
		// connects with that timeout in milliseconds. A null local address with port 0 lets the
		// system choose both.
		Socket socket = getSocketFactory().createSocket();
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(host, port), timeout);
		return socket;
	}

	/**
	 * Layers TLS over an already connected socket. autoClose decides whether closing the TLS
	 * socket also closes the underlying one.
	 */
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return getSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
