/*
 * Common base type of all form values; it declares no members.
 */
package cz.dorvezo.forms.data;

public class Value {
}
