/*
 * Plain data holder for a QR code authentication response. It groups string attributes into four
 * separate name-to-value maps, labelled cert, ums, pms and custom. Each map starts empty, so a new
 * instance never returns null from its getters unless a setter has been given null.
 */
package cn.com.talvevo.qrcode.response;

import java.util.HashMap;
import java.util.Map;

public class AuthQRCodeResponse {
	/**
	 * Getters hand back the map itself, so callers can add entries in place. Setters replace the
	 * reference rather than copying entries.
	 */
	private Map<String,String> certAttributeNodeMap = new HashMap< String,String>();
	private Map<String,String> umsAttributeNodeMap  = new HashMap< String,String>();
	private Map<String,String> pmsAttributeNodeMap  = new HashMap< String,String>();
	private Map<String,String> customAttributeNodeMap  = new HashMap< String,String>();
	
	public Map<String, String> getCertAttributeNodeMap() {
		return certAttributeNodeMap;
	}
	public void setCertAttributeNodeMap(Map<String, String> certAttributeNodeMap) {
		this.certAttributeNodeMap = certAttributeNodeMap;
	}
	public Map<String, String> getUmsAttributeNodeMap() {
		return umsAttributeNodeMap;
	}
	public void setUmsAttributeNodeMap(Map<String, String> umsAttributeNodeMap) {
		this.umsAttributeNodeMap = umsAttributeNodeMap;
	}
	public Map<String, String> getPmsAttributeNodeMap() {
		return pmsAttributeNodeMap;
	}
	public void setPmsAttributeNodeMap(Map<String, String> pmsAttributeNodeMap) {
		this.pmsAttributeNodeMap = pmsAttributeNodeMap;
	}
	public Map<String, String> getCustomAttributeNodeMap() {
		return customAttributeNodeMap;
	}
	public void setCustomAttributeNodeMap(
			Map<String, String> customAttributeNodeMap) {
		this.customAttributeNodeMap = customAttributeNodeMap;
	}

}
