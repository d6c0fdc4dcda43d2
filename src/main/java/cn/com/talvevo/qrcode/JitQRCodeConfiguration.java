package cn.com.talvevo.qrcode;

import java.util.Map;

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
		// String.valueOf turns an absent key into the text "null", so both fields are non-null
		// after this constructor.
		this.gwUrl =  String.valueOf(map.get("gwUrl"));
		this.appId = String.valueOf(map.get("appId"));
	}

	/**
	 * Both client constructors throw JitGatewayException when this returns false.
	 */
	public boolean validate(){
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
