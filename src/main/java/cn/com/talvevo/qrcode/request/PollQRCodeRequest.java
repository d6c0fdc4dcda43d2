/*
 * Carries the code whose scan state is queried.
 */
package cn.com.talvevo.qrcode.request;

/**
 * 扫码状态查询请求
 */
public class PollQRCodeRequest {

	private String code;

	/**
	 * 二维码不能为空
	 */
	public boolean validate() {
		// A code of only spaces fails like null, because it is trimmed first.
		return code != null && !code.trim().equals("");
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
