/*
 * Holds one text form value, taken from a string element.
 */
package cz.dorvezo.forms.data;

public class StringValue extends Value {

	public String mString;
	
	public StringValue(String string) {
		mString = string;
	}
}
