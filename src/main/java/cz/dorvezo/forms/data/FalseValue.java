/*
 * Marker form value with no state, standing for a false entry.
 */
package cz.dorvezo.forms.data;

public class FalseValue extends Value
{
}
