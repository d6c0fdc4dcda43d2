/*
 * Checked exception for failed gateway calls. The two-string constructor joins code and
 * description with a colon, so ("E01", "bad") gives the message "E01:bad".
 */
package cn.com.talvevo.exception;

/**
 * 网关调用异常
 */
public class JitGatewayException extends Exception {

	private static final long serialVersionUID = 1L;

	public JitGatewayException(String message) {
		super(message);
	}

	public JitGatewayException(Throwable cause) {
		super(cause);
	}

	/**
	 * 网关返回的错误码与错误描述都保存在异常信息中
	 */
	public JitGatewayException(String errorCode, String errorDesc) {
		super(errorCode + ":" + errorDesc);
	}
}
