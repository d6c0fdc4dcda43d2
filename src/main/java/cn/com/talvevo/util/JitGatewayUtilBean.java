/*
 * Plain holder for one authentication request, filled by the caller before JitGatewayUtil reads
 * it. Every field starts as null, and JitGatewayUtil escapes each value, so null is sent as an
 * empty element.
 */
package cn.com.talvevo.util;

/**
 * 一次认证请求的参数
 */
public class JitGatewayUtilBean {

	//认证方式：cert或token
	private String authMode;
	//原文（随机数）
	private String original_jsp;
	//签名数据
	private String signed_data;
	//用户浏览器ip
	private String remoteAddr;
	//摘要算法OID（P1方式）
	private String digestAlg;
	//用户证书Base64（P1方式）
	private String certBase64;
	/**
	 * Read only by JitGatewayUtil.tokenSend.
	 */
	private String token;

	/**
	 * authP7 and authP1 send this value as the authMode attribute; tokenSend ignores it.
	 */
	public String getAuthMode() {
		return authMode;
	}

	public void setAuthMode(String authMode) {
		this.authMode = authMode;
	}

	public String getOriginal_jsp() {
		return original_jsp;
	}

	public void setOriginal_jsp(String original_jsp) {
		this.original_jsp = original_jsp;
	}

	public String getSigned_data() {
		return signed_data;
	}

	public void setSigned_data(String signed_data) {
		this.signed_data = signed_data;
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}

	public String getDigestAlg() {
		return digestAlg;
	}

	public void setDigestAlg(String digestAlg) {
		this.digestAlg = digestAlg;
	}

	/**
	 * Sent only by authP1, along with digestAlg.
	 */
	public String getCertBase64() {
		return certBase64;
	}

	public void setCertBase64(String certBase64) {
		this.certBase64 = certBase64;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
