package cz.dorvezo.forms.gui;

/**
 * Validation exception with information which element is invalid and with
 * the message why it is invalid
 */
public class FormValidatorException extends Exception {

	private static final long serialVersionUID = 3123334491264366980L;
	public FormElementGuiBase mElement;
    public String mErrorMessage;

    /**
     * The message is stored in mErrorMessage, not passed to Exception, so getMessage() returns
     * null for this exception.
     */
    public FormValidatorException(FormElementGuiBase element, String errorMessage)
    {
        this.mElement      = element;
        this.mErrorMessage = errorMessage;
    }
}
