/*
 * Holds one generated QR code: its image as Base64 and the code string that later poll and auth
 * requests carry.
 */
package cn.com.talvevo.qrcode.response;

/**
 * 生成二维码结果：图片（Base64编码）与二维码
 */
public class GenerateQRCodeResponse {

	private String image;
	private String code;

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
