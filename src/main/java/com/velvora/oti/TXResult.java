/*
 * Reports a transaction's outcome as a status, SUCCESSFUL or FAILED, plus an optional code and
 * message. Instances come only from the static factories because the constructor is private, and
 * only code and message can change later.
 */
package com.velvora.oti;

/**
 * <p>
 * Description: 交易结果
 * </p>
 */
public class TXResult {
	public static final int SUCCESSFUL = 0;

	public static final int FAILED = -1;

	private int status = SUCCESSFUL;

	private String code = null;

	private String message = null;

	public final int getStatus() {
		return status;
	}

	public final String getCode() {
		return code;
	}

	public final void setCode(String code) {
		this.code = code;
	}

	public final void setMessage(String message) {
		this.message = message;
	}

	public final String getMessage() {
		return message;
	}

	/**
	 * Example: getFailedResult("E1", "timeout") prints Status=FAILED;Code=E1;Message=timeout, and
	 * unset fields print as null.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Status=").append(
				this.getStatus() == SUCCESSFUL ? "SUCCESSFUL" : "FAILED")
				.append(";");
		sb.append("Code=").append(this.getCode()).append(";");
		sb.append("Message=").append(this.getMessage());
		return sb.toString();
	}

	/**
	 * The status is fixed here; the field's default is always replaced.
	 */
	private TXResult(int status) {
		this.status = status;
	}

	public static TXResult getSuccessfulResult() {
		return new TXResult(SUCCESSFUL);
	}

	public static TXResult getSuccessfulResult(String code, String message) {
		TXResult rs = new TXResult(SUCCESSFUL);
		rs.setCode(code);
		rs.setMessage(message);
		return rs;
	}

	public static TXResult getFailedResult() {
		return new TXResult(FAILED);
	}

	public static TXResult getFailedResult(String code, String message) {
		TXResult rs = new TXResult(FAILED);
		rs.setCode(code);
		rs.setMessage(message);
		return rs;
	}
}
