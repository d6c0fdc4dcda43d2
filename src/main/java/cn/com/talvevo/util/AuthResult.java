/*
 * Collects the outcome of one gateway authentication: a success flag, an error code and
 * description, a token, and attributes split into four maps by namespace. The map getters return
 * the live maps, so JitGatewayUtil fills them in place.
 */
package cn.com.talvevo.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 一次认证的结果。属性的键为{属性名, 上级机构}，上级机构可为null
 */
public class AuthResult {

	private boolean success;
	private String errCode;
	private String errDesc;
	private String token;
	/**
	 * Keys are String arrays, which use identity equals and hashCode. Each put therefore adds a
	 * separate entry, even for a repeated {name, parent}. A lookup only matches the same array
	 * instance, so read these maps by iterating their entries.
	 */
	private Map<String[], String> certAttributeNodeMap = new HashMap<String[], String>();
	private Map<String[], String> umsAttributeNodeMap = new HashMap<String[], String>();
	private Map<String[], String> pmsAttributeNodeMap = new HashMap<String[], String>();
	private Map<String[], String> customAttributeNodeMap = new HashMap<String[], String>();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getErrCode() {
		return errCode;
	}

	public void setErrCode(String errCode) {
		this.errCode = errCode;
	}

	public String getErrDesc() {
		return errDesc;
	}

	public void setErrDesc(String errDesc) {
		this.errDesc = errDesc;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public Map<String[], String> getCertAttributeNodeMap() {
		return certAttributeNodeMap;
	}

	public Map<String[], String> getUmsAttributeNodeMap() {
		return umsAttributeNodeMap;
	}

	public Map<String[], String> getPmsAttributeNodeMap() {
		return pmsAttributeNodeMap;
	}

	public Map<String[], String> getCustomAttributeNodeMap() {
		return customAttributeNodeMap;
	}
}
