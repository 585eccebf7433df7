/*
 * Form screen that uses FormActivityBase as it is, with nothing overridden.
 */
package cz.dorvezo.forms.gui;

public class FormActivity extends FormActivityBase {

}
