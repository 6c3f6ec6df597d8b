/*
 * Stand-in for the bank's request message head (the bank's own class, not served anywhere): called members only.
 */
package mybank.fjhx;

public class MsgHeader {
	private String version;
	private String unitCode;
	private String txDate;
	private String txTime;
	private String operator;
	private String checker;
	private String authOpr;
	private String function;
	private String cliSerialNo;
	private String termiMark;
	private String mthd;
	private String txSerialNo;
	private String txCode;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUnitCode() {
		return unitCode;
	}

	public void setUnitCode(String unitCode) {
		this.unitCode = unitCode;
	}

	public String getTxDate() {
		return txDate;
	}

	public void setTxDate(String txDate) {
		this.txDate = txDate;
	}

	public String getTxTime() {
		return txTime;
	}

	public void setTxTime(String txTime) {
		this.txTime = txTime;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getChecker() {
		return checker;
	}

	public void setChecker(String checker) {
		this.checker = checker;
	}

	public String getAuthOpr() {
		return authOpr;
	}

	public void setAuthOpr(String authOpr) {
		this.authOpr = authOpr;
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public String getCliSerialNo() {
		return cliSerialNo;
	}

	public void setCliSerialNo(String cliSerialNo) {
		this.cliSerialNo = cliSerialNo;
	}

	public String getTermiMark() {
		return termiMark;
	}

	public void setTermiMark(String termiMark) {
		this.termiMark = termiMark;
	}

	public String getMthd() {
		return mthd;
	}

	public void setMthd(String mthd) {
		this.mthd = mthd;
	}

	public String getTxSerialNo() {
		return txSerialNo;
	}

	public void setTxSerialNo(String txSerialNo) {
		this.txSerialNo = txSerialNo;
	}

	public String getTxCode() {
		return txCode;
	}

	public void setTxCode(String txCode) {
		this.txCode = txCode;
	}
}
