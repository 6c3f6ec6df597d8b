/*
 * Stand-in for the bank's response message head (the bank's own class, not served anywhere): called members only.
 */
package mybank.fjhx;

public class ResMsgHeader {
	private String succFlag;
	private String retCode;
	private String retExplain;
	private String rider;

	public String getSuccFlag() {
		return succFlag;
	}

	public void setSuccFlag(String succFlag) {
		this.succFlag = succFlag;
	}

	public String getRetCode() {
		return retCode;
	}

	public void setRetCode(String retCode) {
		this.retCode = retCode;
	}

	public String getRetExplain() {
		return retExplain;
	}

	public void setRetExplain(String retExplain) {
		this.retExplain = retExplain;
	}

	public String getRider() {
		return rider;
	}

	public void setRider(String rider) {
		this.rider = rider;
	}
}
