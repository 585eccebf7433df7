/*
 * Holds one integer form value; the text constructor throws NumberFormatException on non-numeric
 * text.
 */
package cz.dorvezo.forms.data;

public class IntValue extends Value {
	public int mInt;

	public IntValue(int value) {
		mInt = value;
	}

	public IntValue(String value) throws NumberFormatException {
		mInt = Integer.valueOf(value).intValue();
	}
}
