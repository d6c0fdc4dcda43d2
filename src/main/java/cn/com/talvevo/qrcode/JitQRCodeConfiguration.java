/*
 * Holds the gateway base URL and application id, set through setters, the two-argument
 * constructor, or a map keyed gwUrl and appId. validate() is the check that the client
 * constructors require to pass.
 */
package cn.com.talvevo.qrcode;

import java.util.Map;
import java.util.Objects;

/**
 * 二维码设置信息
 */
public class JitQRCodeConfiguration {

	private String gwUrl;
	private String appId;

	public JitQRCodeConfiguration(){
		
	}
	
	public JitQRCodeConfiguration(String gwUrl, String appId) {
		this.gwUrl = gwUrl;
		this.appId = appId;
	}
	
	
	
	public JitQRCodeConfiguration(Map<String,Object> map) {
		// An absent key leaves the field null, so validate() rejects it.
		this.gwUrl =  Objects.toString(map.get("gwUrl"), null);
		this.appId = Objects.toString(map.get("appId"), null);
	}

	public boolean validate(){
		// Whitespace-only values count as empty, so an appId of "  " fails just as null does.
		if(gwUrl == null || gwUrl.trim().equals("") || appId == null || appId.trim().equals("")){
			return false;
		}else{
			return true;
		}
	}
	
	public String getGwUrl() {
		return gwUrl;
	}

	public void setGwUrl(String gwUrl) {
		this.gwUrl = gwUrl;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	
	

	
	
}
