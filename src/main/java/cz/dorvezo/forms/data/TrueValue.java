/*
 * Marks a boolean true form value; it carries no data.
 */
package cz.dorvezo.forms.data;

public class TrueValue extends Value {

	public TrueValue() {
		super();
	}
}
