/*
 * One rule condition as a numeric type code plus a string parameter, which NRewriting writes to
 * and reads from the type and param XML attributes.
 */
package cz.dorvezo.nrewrite;

public class RuleCondition {
	private int type;
	private String param;

	/**
	 * Short text forms kept next to the numeric codes; PREFIX_EMPTY has no numeric code of its
	 * own.
	 */
	public final static String PREFIX_EMPTY = "empty";
	public final static String PREFIX_DOES_NOT_START_WITH = "!^";
	public final static String PREFIX_STARTS_WITH = "^";
	public final static String PREFIX_EQUALS = "=";
	public final static String PREFIX_LENGTH_EQUALS = "==";
	public final static String PREFIX_SHORTER_THAN = "<";
	public final static String PREFIX_LONGER_THAN = ">";

	/**
	 * Type codes 1 to 6 as stored in the type attribute; the default type 0 matches none of them.
	 */
	public final static int DOES_NOT_START_WITH = 2;
	public final static int STARTS_WITH = 1;
	public final static int EQUALS = 3;
	public final static int SHORTER_THAN = 5;
	public final static int LONGER_THAN = 6;
	public final static int LENGTH_EQUALS = 4;

	public RuleCondition() {
		type = 0;
		param = "";
	}

	public RuleCondition(int type, String param) {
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
