/*
 * Holds three string settings, a random verification value, an app id and an auth URL, with plain
 * getters and setters and no checks on them.
 */
package cn.com.talvevo.util;

public class JitMessage {	
	
	private String randomVerification; 
	
	private String appId;
	
	private String authURL;

	public String getRandomVerification() {
		return randomVerification;
	}

	public void setRandomVerification(String randomVerification) {
		this.randomVerification = randomVerification;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAuthURL() {
		return authURL;
	}

	public void setAuthURL(String authURL) {
		this.authURL = authURL;
	}
	

}
