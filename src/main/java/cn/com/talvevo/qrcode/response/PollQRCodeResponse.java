/*
 * Holds one poll result. The state is kept as a string, and the token goes into
 * AuthQRCodeRequest.setToken.
 */
package cn.com.talvevo.qrcode.response;

/**
 * 扫码状态查询结果，状态为3时带有token
 */
public class PollQRCodeResponse {

	private String state;
	private String token;

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
