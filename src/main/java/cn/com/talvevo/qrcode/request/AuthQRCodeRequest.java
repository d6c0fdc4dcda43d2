/*
 * Holds the inputs for a QR code authentication: the code, the token obtained by polling after the
 * scan is confirmed, and a client IP.
 */
package cn.com.talvevo.qrcode.request;

/**
 * 二维码认证请求
 */
public class AuthQRCodeRequest {

	private String clientIp;
	private String token;
	private String code;

	/**
	 * token与二维码均不能为空，clientIp可为空
	 */
	public boolean validate() {
		// trim() drops surrounding whitespace, so a token or code of "  " fails just as null does.
		return token != null && !token.trim().equals("") && code != null && !code.trim().equals("");
	}

	public String getClientIp() {
		return clientIp;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
