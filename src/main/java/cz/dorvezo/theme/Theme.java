/*
 * Plain holder of one theme: id, name, description and three groups of values. Images holds
 * LazyBitmap entries, each naming a file on external storage that is decoded on the first load and
 * kept afterwards. Colors and Params hold plain ints.
 */
package cz.dorvezo.theme;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

/**
 * Values of one theme, filled by ThemeManager.
 */
public class Theme
{
	public String themeId;
	public String themeName;
	public String themeDescription;
	public Images images;
	public Colors colors;
	public Params params;

	/**
	 * Image file in the themes folder on the SD card, decoded on first use.
	 */
	public static class LazyBitmap
	{
		/**
		 * File name relative to the Themes folder under the app's directory on external storage,
		 * joined to that folder path by load.
		 */
		public String imageInSD;
		private Bitmap mBitmap;

		/**
		 * @return the decoded image, or null if the file is missing or cannot be decoded.
		 */
		public Bitmap load()
		{
			// A failed decode leaves mBitmap null, so the next load tries the file again. A
			// decoded bitmap is kept for the life of this object.
			if (mBitmap == null)
				mBitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/Dorvezo/Themes/" + imageInSD);
			return mBitmap;
		}
	}

	/**
	 * One entry per themed image, each loaded on its own on first use.
	 */
	public static class Images
	{
		public LazyBitmap addToContactsButton;
		public LazyBitmap background;
		public LazyBitmap backspaceButton;
		public LazyBitmap blackButton;
		public LazyBitmap blackButtonActive;
		public LazyBitmap blackButtonFocused;
		public LazyBitmap buttonActiveBackground;
		public LazyBitmap buttonBackground;
		public LazyBitmap buttonFocusedBackground;
		public LazyBitmap greenButton;
		public LazyBitmap greenButtonActive;
		public LazyBitmap greenButtonFocused;
		public LazyBitmap gsmButton;
		public LazyBitmap gsmButtonActiveBackground;
		public LazyBitmap gsmButtonBackground;
		public LazyBitmap gsmButtonFocusedBackground;
		public LazyBitmap keyHighlighter;
		public LazyBitmap keypad;
		public LazyBitmap previewImage;
		public LazyBitmap redButton;
		public LazyBitmap redButtonActive;
		public LazyBitmap redButtonFocused;
		public LazyBitmap sipButton;
		public LazyBitmap sipButtonActiveBackground;
		public LazyBitmap sipButtonBackground;
		public LazyBitmap sipButtonFocusedBackground;
		public LazyBitmap vmButton;
		public LazyBitmap vmButtonActiveBackground;
		public LazyBitmap vmButtonBackground;
		public LazyBitmap vmButtonFocusedBackground;
		public LazyBitmap whiteButton;
		public LazyBitmap whiteButtonActive;
		public LazyBitmap whiteButtonFocused;
		public LazyBitmap xButton;
		public LazyBitmap yellowButton;
		public LazyBitmap yellowButtonActive;
		public LazyBitmap yellowButtonFocused;
	}

	public static class Colors
	{
		public int bgColor;
		public int tintColor;
	}

	public static class Params
	{
		public int backgroundAlpha;
	}
}
