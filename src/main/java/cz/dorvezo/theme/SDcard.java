/*
 * Supplies fixed image file names as string constants gathered in one nested class; nothing here
 * reads or checks files, it only maps identifiers to names. Every value is a bare name ending in
 * .png, with no directory part.
 */
package cz.dorvezo.theme;

/*
 * File names of themed images.
 */
public class SDcard{
	/**
	 * Package-private inner class, so only code in cz.dorvezo.theme can name it; the constants are
	 * reached as SDcard.Othos.x without an instance, although the class itself, being non-static,
	 * could only be instantiated through an SDcard.
	 */
	class Othos{

		/**
		 * Each field is a compile-time constant, so its text is copied into every class that uses
		 * it; after changing a file name here, those classes must be recompiled to pick up the new
		 * name.
		 */
		public static final String icon="icon.png";
		public static final String icon512="icon512.png";
		public static final String icon114="icon114.png";
		public static final String previewImage = "preview.png";
		public static final String logo = "logo.png";
		/**
		 * Capitalised because default is a reserved word in Java; the file name keeps the same
		 * capital D, which matters on case-sensitive storage.
		 */
		public static final String Default = "Default.png";
		public static final String sipButton = "sipButton.png";
		public static final String gsmButton = "gsmButton.png";
		public static final String vmButton = "vmButton.png";
		public static final String background = "background.png";
		public static final String caption = "caption.png";
		public static final String sms_to_call_button = "sms_to_call_button.png";
		/**
		 * Identifiers use underscores where the file names use hyphens, since a hyphen cannot
		 * appear in a Java identifier; match files by value, not by field name.
		 */
		public static final String call_button_normal= "call-button-normal.png";
		public static final String call_button_onclick= "call-button-onclick.png";
		public static final String addToContactsButton="addToContactsButton.png";
		public static final String buttonBackground = "buttonBackground.png";
		public static final String buttonFocusedBackground = "buttonFocusedBackground.png";
		public static final String buttonActiveBackground = "buttonActiveBackground.png";
		/**
		 * Button images come in sets of a base, a Focused and an Active file, one per visual
		 * state.
		 */
		public static final String sipButtonFocusedBackground = "sipButtonFocusedBackground.png";
		public static final String sipButtonActiveBackground = "sipButtonActiveBackground.png";
		public static final String sipButtonBackground = "sipButtonBackground.png";
		public static final String gsmButtonFocusedBackground = "gsmButtonFocusedBackground.png";
		public static final String gsmButtonActiveBackground = "gsmButtonActiveBackground.png";
		public static final String gsmButtonBackground = "gsmButtonBackground.png";
		public static final String vmButtonFocusedBackground = "vmButtonFocusedBackground.png";
		public static final String vmButtonActiveBackground = "vmButtonActiveBackground.png";
		public static final String vmButtonBackground = "vmButtonBackground.png";
		public static final String blackButton = "blackButton.png";
		public static final String blackButtonFocused = "blackButtonFocused.png";
		public static final String blackButtonActive = "blackButtonActive.png";
		public static final String yellowButton = "yellowButton.png";
		public static final String yellowButtonFocused = "yellowButtonFocused.png";
		public static final String yellowButtonActive = "yellowButtonActive.png";
		public static final String greenButton = "greenButton.png";
		public static final String greenButtonFocused = "greenButtonFocused.png";
		public static final String greenButtonActive = "greenButtonActive.png";
		public static final String redButton = "redButton.png";
		public static final String redButtonFocused = "redButtonFocused.png";
		public static final String whiteButton = "whiteButton.png";
		public static final String redButtonActive = "redButtonActive.png";
		public static final String whiteButtonFocused = "whiteButtonFocused.png";
		public static final String whiteButtonActive = "whiteButtonActive.png";
		public static final String xbutton = "xbutton.png";
		public static final String btn_delete = "btn-delete.png";
		public static final String number_button_normal= "number-button-normal.png";
		public static final String number_button_onclick= "number-button-onclick.png";
		public static final String allbuttons="allbuttons.png";
		public static final String about="about.png";
		public static final String navbarBgr="navbarBgr.png";
		public static final String editWindow="editWindow.png";
		public static final String keyHighlighter="keyHighlighter.png";
		public static final String inCallKeypad = "inCallKeypad.png";
	}

}
