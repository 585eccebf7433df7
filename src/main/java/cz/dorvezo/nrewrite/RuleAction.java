/*
 * Mutable pair of an action type code and its text parameter for one number rewriting rule.
 */
package cz.dorvezo.nrewrite;

public class RuleAction {
	private int type;
	private String param;

	/**
	 * Type codes stored in the type attribute of the rules XML: 1 replace with, 2 prepend,
	 * 3 append, 4 try others, 5 override the dial-out account. 4 and 5 take no param.
	 */
	public RuleAction() {
		// 0 matches none of the type codes.
		type = 0;
		param = "";
	}

	/**
	 * Neither value is checked against the codes, so an unknown type, or a param for 4 or 5, is
	 * kept as given.
	 */
	public RuleAction(int type, String param) {
		this.type = type;
		this.param = param;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

}
