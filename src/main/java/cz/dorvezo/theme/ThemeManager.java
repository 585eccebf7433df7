/*
 * Keeps an in-memory list of themes and restyles an activity's views from the theme held in the
 * static field theme. A theme is a set of image file names read through LazyBitmap.load(), two
 * colors and a background alpha. addTheme builds the single default set, and getThemeValues
 * creates it on demand when the list is empty. applyTheme walks every view under the window's
 * decor view and gives new background drawables to each view whose content description matches a
 * theme string resource, with dial buttons further told apart by view id. Nothing changes until
 * theme is assigned, and the walk is skipped when theme support is off in Settings.
 */
package cz.dorvezo.theme;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import cz.dorvezo.settings.Settings;
import cz.dorvezo.softphone.R;

import java.util.ArrayList;
import java.util.List;

public final class ThemeManager
{
	/**
	 * Insertion order is the search order for getThemeValues and removeTheme. Duplicate ids are
	 * allowed: each addTheme call appends another theme with id "1".
	 */
	private static List<Theme> themes = new ArrayList<Theme>();
	
	public static int getThemeCount()
	{
		return themes.size();
	}
	
	public static String getThemeId(int position)
	{
		// Throws IndexOutOfBoundsException when position is outside 0 to getThemeCount() - 1.
		return themes.get( position ).themeId;
	}
	

	/**
	 * The filePath argument is not read. Every call appends a fresh copy of the same default
	 * theme, with id "1", and returns true. The image fields hold only file names, and applyViews
	 * gets the bitmaps through load().
	 */
	public static Boolean addTheme( String filePath )
	{
		Theme theme = new Theme();
		theme.themeId = "1";
		theme.themeName = "New Theme";
		theme.themeDescription = "Description New Theme";
		theme.images = new Theme.Images();
		theme.images.background = new Theme.LazyBitmap();
		theme.images.background.imageInSD = "background.png";
		theme.images.keypad = new Theme.LazyBitmap();
		theme.images.keypad.imageInSD = "allbuttons.png";
		theme.images.keyHighlighter = new Theme.LazyBitmap();
		theme.images.keyHighlighter.imageInSD = "keyHighlighter.png";
		theme.images.buttonBackground = new Theme.LazyBitmap();
		theme.images.buttonBackground.imageInSD = "buttonBackground.png";
		theme.images.buttonActiveBackground = new Theme.LazyBitmap();
		theme.images.buttonActiveBackground.imageInSD = "buttonActiveBackground.png";
		theme.images.buttonFocusedBackground = new Theme.LazyBitmap();
		theme.images.buttonFocusedBackground.imageInSD = "buttonFocusedBackground.png";
		theme.images.xButton = new Theme.LazyBitmap();
		theme.images.xButton.imageInSD = "xbutton.png";
		theme.images.addToContactsButton = new Theme.LazyBitmap();
		theme.images.addToContactsButton.imageInSD = "addToContactsButton.png";
		theme.images.backspaceButton = new Theme.LazyBitmap();
		theme.images.backspaceButton.imageInSD = "btn-delete.png";
		theme.images.sipButton = new Theme.LazyBitmap();
		theme.images.sipButton.imageInSD = "sipButton.png";
		theme.images.sipButtonBackground = new Theme.LazyBitmap();
		theme.images.sipButtonBackground.imageInSD = "sipButtonBackground.png";
		theme.images.sipButtonActiveBackground = new Theme.LazyBitmap();
		theme.images.sipButtonActiveBackground.imageInSD = "sipButtonActiveBackground.png";
		theme.images.sipButtonFocusedBackground = new Theme.LazyBitmap();
		theme.images.sipButtonFocusedBackground.imageInSD = "sipButtonFocusedBackground.png";
		theme.images.gsmButton = new Theme.LazyBitmap();
		theme.images.gsmButton.imageInSD = "gsmButton.png";
		theme.images.gsmButtonBackground = new Theme.LazyBitmap();
		theme.images.gsmButtonBackground.imageInSD = "gsmButtonBackground.png";
		theme.images.gsmButtonActiveBackground = new Theme.LazyBitmap();
		theme.images.gsmButtonActiveBackground.imageInSD = "gsmButtonActiveBackground.png";
		theme.images.gsmButtonFocusedBackground = new Theme.LazyBitmap();
		theme.images.gsmButtonFocusedBackground.imageInSD = "gsmButtonFocusedBackground.png";
		theme.images.previewImage = new Theme.LazyBitmap();
		theme.images.previewImage.imageInSD = "preview.png";
		theme.images.blackButton = new Theme.LazyBitmap();
		theme.images.blackButton.imageInSD = "blackButton.png";
		theme.images.blackButtonFocused = new Theme.LazyBitmap();
		theme.images.blackButtonFocused.imageInSD = "blackButtonFocused.png";
		theme.images.blackButtonActive = new Theme.LazyBitmap();
		theme.images.blackButtonActive.imageInSD = "blackButtonActive.png";
		theme.images.greenButton = new Theme.LazyBitmap();
		theme.images.greenButton.imageInSD = "greenButton.png";
		theme.images.greenButtonFocused = new Theme.LazyBitmap();
		theme.images.greenButtonFocused.imageInSD = "greenButtonFocused.png";
		theme.images.greenButtonActive = new Theme.LazyBitmap();
		theme.images.greenButtonActive.imageInSD = "greenButtonActive.png";
		theme.images.redButton = new Theme.LazyBitmap();
		theme.images.redButton.imageInSD = "redButton.png";
		theme.images.redButtonFocused = new Theme.LazyBitmap();
		theme.images.redButtonFocused.imageInSD = "redButtonFocused.png";
		theme.images.redButtonActive = new Theme.LazyBitmap();
		theme.images.redButtonActive.imageInSD = "redButtonActive.png";
		theme.images.whiteButton = new Theme.LazyBitmap();
		theme.images.whiteButton.imageInSD = "whiteButton.png";
		theme.images.whiteButtonFocused = new Theme.LazyBitmap();
		theme.images.whiteButtonFocused.imageInSD = "whiteButtonFocused.png";
		theme.images.whiteButtonActive = new Theme.LazyBitmap();
		theme.images.whiteButtonActive.imageInSD = "whiteButtonActive.png";
		theme.images.yellowButton = new Theme.LazyBitmap();
		theme.images.yellowButton.imageInSD = "yellowButton.png";
		theme.images.yellowButtonFocused = new Theme.LazyBitmap();
		theme.images.yellowButtonFocused.imageInSD = "yellowButtonFocused.png";
		theme.images.yellowButtonActive = new Theme.LazyBitmap();
		theme.images.yellowButtonActive.imageInSD = "yellowButtonActive.png";
		theme.images.vmButton = new Theme.LazyBitmap();
		theme.images.vmButton.imageInSD = "vmButton.png";
		theme.images.vmButtonBackground = new Theme.LazyBitmap();
		theme.images.vmButtonBackground.imageInSD = "vmButtonBackground.png";
		theme.images.vmButtonActiveBackground = new Theme.LazyBitmap();
		theme.images.vmButtonActiveBackground.imageInSD = "vmButtonActiveBackground.png";
		theme.images.vmButtonFocusedBackground = new Theme.LazyBitmap();
		theme.images.vmButtonFocusedBackground.imageInSD = "vmButtonFocusedBackground.png";
		// Color.parseColor on a six-digit string gives an opaque color, so both colors carry alpha
		// 0xFF. drawTabBar keeps that alpha byte, while the background overlay takes its alpha
		// from backgroundAlpha.
		theme.colors = new Theme.Colors();
		theme.colors.bgColor = Color.parseColor( "#000000" );
		theme.colors.tintColor = Color.parseColor( "#007B6B" );
		theme.params = new Theme.Params();
		// At 255 the overlay drawn in applyViews is fully opaque and hides the background bitmap
		// behind bgColor; lower values let the image show through.
		theme.params.backgroundAlpha = 255;
		
		// add theme
		themes.add( theme );
		
		return true;
	}
	

	/**
	 * Removes only the first theme whose id matches, and TextUtils.equals also matches two null
	 * ids. Returning right after remove keeps the loop from indexing past the shortened list,
	 * because n is not updated.
	 */
	public static Boolean removeTheme( String themeId )
	{
		int n = themes.size();
		
		for ( int i = 0; i < n; i++ )
		{
			Theme theme = themes.get( i );
			if ( TextUtils.equals( theme.themeId, themeId ) )
			{
				themes.remove(i);
				
				return true;
			}
		}
		
		return false;
	}
	
	
	/**
	 * Matches the id addTheme gives the default theme, so getThemeValues(sCurrentThemeId) finds
	 * it.
	 */
	public static String sCurrentThemeId = "1";

	/**
	 * No method here assigns it. While it is null, applyTheme leaves every view unchanged.
	 */
	public static Theme theme = null;

	public static Theme getThemeValues( String themeId )
	{
		// The default theme with id "1" is added on the first call, while the list is empty. The
		// first match in list order is returned, or null if none matches.
		if ( themes.isEmpty() )
			addTheme("");
		
		for (Theme aTheme : themes)
		{
			// A null themeId argument matches nothing, so the method returns null.
			if ( aTheme.themeId.equals( themeId )  )
			{
				return aTheme;
			}
		}
		
		return null;
	}
	
	
	public static void applyTheme( Activity activity )
	{
		// With the flag off, the view tree is not visited at all.
		if( Settings.Features.isThemeSupportEnabled )
		{
			// Starting from the decor view reaches every view in the window, including those that
			// the activity's layout adds.
			applyViews( activity, activity.getWindow().getDecorView() );
		}
		
	}
	
	
	private static void applyViews( Activity activity, View view )
	{
		// This check guards the whole subtree: with a null theme the walk stops at the root and no
		// child is visited.
		if ( view != null && theme != null )
		{
			CharSequence csDescription = view.getContentDescription();
			
			if ( csDescription != null )
			{
				String description = csDescription.toString();
				
				// Descriptions are compared case-insensitively with localized string resources, so
				// a view opts in by carrying one of those strings. Views with any other
				// description are left as they are, but their children are still walked.
				if ( description.equalsIgnoreCase( activity.getString( R.string.theme_background ) ) )
				{
					Bitmap bgBitmap = theme.images.background.load();
					
					if ( bgBitmap != null )
					{
						// The mutable ARGB_8888 copy lets the canvas paint on it without touching
						// the bitmap that load() returned.
						Bitmap backgroundCopy = bgBitmap.copy( Bitmap.Config.ARGB_8888, true );
						
						Canvas canvas = new Canvas( backgroundCopy );
						
						int iColor = theme.colors.bgColor;
						int alphaBackground = theme.params.backgroundAlpha;
						
						// Only the RGB bytes of bgColor are used, and the alpha comes from
						// backgroundAlpha. With the defaults, black at 255, the copy becomes solid
						// black; black at 128 would instead darken the image by about half.
						canvas.drawARGB( alphaBackground, (iColor >> 16 ) & 0xff, (iColor >> 8 ) & 0xff, iColor & 0xff );
						
						BitmapDrawable background = new BitmapDrawable( backgroundCopy );
						view.setBackgroundDrawable( background );
					}

				}
				else if ( description.equalsIgnoreCase( activity.getString( R.string.theme_select_tab_bar ) ) )
				{
					// draw nothing
				}
				else if ( description.equalsIgnoreCase( activity.getString( R.string.theme_tab_top_bar ) ) || description.equalsIgnoreCase( activity.getString( R.string.theme_bottom_bar ) ) )
				{
					// The tab bar keeps its existing background bitmap, recolored, rather than
					// loading a theme image.
					drawTabBar( view, theme.colors.tintColor );
				}
				else if ( description.equalsIgnoreCase( activity.getString( R.string.theme_button_bg_call_black ) ) || description.equalsIgnoreCase( activity.getString( R.string.theme_button_bg_call_green ) ) || description.equalsIgnoreCase( activity.getString( R.string.theme_button_bg_call_red ) ) || description.equalsIgnoreCase( activity.getString( R.string.theme_button_bg_call_white ) ) || description.equalsIgnoreCase( activity.getString( R.string.theme_button_bg_call_yellow ) ) )
				{	
					changeButtonCallBackground( activity, view, description );
				}
				else if ( description.equalsIgnoreCase( activity.getString( R.string.theme_dial_pad_button ) ) )
				{
					// Only the pressed state is registered, so in any other state the
					// StateListDrawable matches no entry and the key shows no background.
					int[] PRESSED_STATE = { android.R.attr.state_pressed };
					
					Bitmap highlighterBitmap = theme.images.keyHighlighter.load();
					Drawable PRESSED_DRAWABLE = new BitmapDrawable( highlighterBitmap );

					StateListDrawable stateListDrawable = new StateListDrawable();

					stateListDrawable.addState( PRESSED_STATE, PRESSED_DRAWABLE );

					view.setBackgroundDrawable( stateListDrawable );
				}
				else if ( description.equalsIgnoreCase( activity.getString( R.string.theme_dial_button ) ) )
				{
					// The image set is chosen by view id. A dial button with any other id keeps
					// its current background.
					if ( view.getId() == R.id.dial_button_add )
					{
						applyDialButton( theme, view, theme.images.buttonBackground, theme.images.buttonActiveBackground, theme.images.buttonFocusedBackground, theme.images.addToContactsButton );
					}
					else if ( view.getId() == R.id.dial_button_vm )
					{
						applyDialButton( theme, view, theme.images.vmButtonBackground, theme.images.vmButtonActiveBackground, theme.images.vmButtonFocusedBackground, theme.images.vmButton );
					}
					else if ( view.getId() == R.id.dial_button_call )
					{
						applyDialButton( theme, view, theme.images.sipButtonBackground, theme.images.sipButtonActiveBackground, theme.images.sipButtonFocusedBackground, theme.images.sipButton );
					}
					else if ( view.getId() == R.id.dial_button_delete )
					{
						applyDialButton( theme, view, theme.images.buttonBackground, theme.images.buttonActiveBackground, theme.images.buttonFocusedBackground, theme.images.backspaceButton );
					}
					else if ( view.getId() == R.id.dial_button_extra )
					{
						applyDialButton( theme, view, theme.images.buttonBackground, theme.images.buttonActiveBackground, theme.images.buttonFocusedBackground, theme.images.xButton );
					}
					else if ( view.getId() == R.id.dial_button_gsm )
					{
						applyDialButton( theme, view, theme.images.gsmButtonBackground, theme.images.gsmButtonActiveBackground, theme.images.gsmButtonFocusedBackground, theme.images.gsmButton );
					}
				}
				else if ( description.equalsIgnoreCase( activity.getString( R.string.theme_dial_pad_background ) ) )
				{
					// Unlike the background branch, no copy or overlay is made: the keypad bitmap
					// is used as loaded.
					Bitmap padBitmap = theme.images.keypad.load();
					BitmapDrawable padBackground = new BitmapDrawable( padBitmap );

					view.setBackgroundDrawable( padBackground );
				}
			}
			
			// Children are walked even when this view matched, so a themed container's children
			// can be themed too. The walk is depth-first in child order.
			if ( view instanceof ViewGroup )
			{
				ViewGroup viewGroup = (ViewGroup) view;
				
				int childCount = viewGroup.getChildCount();
				
				for (int i = 0; i < childCount; i++ )
				{
					View childView = viewGroup.getChildAt( i );
					applyViews( activity, childView );
				}
			}
		}
		
	}
	

	// Sets the state backgrounds and the central symbol of a dial button
	public static void applyDialButton( Theme theme, View view, Theme.LazyBitmap buttonBackground, Theme.LazyBitmap activeBackground, Theme.LazyBitmap focusedBackground, Theme.LazyBitmap centralButtonSymbol )
	{
		int[] PRESSED_STATE = { android.R.attr.state_pressed };
		int[] FOCUSED_STATE = { android.R.attr.state_focused };
		// An empty state array matches every state, which makes it the fallback entry.
		int[] DEFAULT_STATE = new int[0];

		Bitmap pressedBitmap = activeBackground.load();
		Bitmap focusedBitmap = focusedBackground.load();
		Bitmap defaultBitmap = buttonBackground.load();
		
		Drawable PRESSED_DRAWABLE = new BitmapDrawable( pressedBitmap );
		Drawable FOCUSED_DRAWABLE = new BitmapDrawable( focusedBitmap );
		Drawable DEFAULT_DRAWABLE = new BitmapDrawable( defaultBitmap );

		StateListDrawable stateListDrawable = new StateListDrawable();

		// StateListDrawable uses the first entry whose states all match. Pressed must therefore
		// come before focused, so that a pressed and focused button shows the active image, and
		// the empty catch-all must be last or it would hide both.
		stateListDrawable.addState( PRESSED_STATE, PRESSED_DRAWABLE );
		stateListDrawable.addState( FOCUSED_STATE, FOCUSED_DRAWABLE );
		stateListDrawable.addState( DEFAULT_STATE, DEFAULT_DRAWABLE );

		view.setBackgroundDrawable( stateListDrawable );
		
		// only when a symbol image is set
		if ( ! TextUtils.isEmpty( centralButtonSymbol.imageInSD ) )
		{
			// The view must be an ImageButton here, since the cast below otherwise throws
			// ClassCastException. The default theme names a symbol for each of the six dial button
			// ids.
			Bitmap centerBitmap = centralButtonSymbol.load();
			BitmapDrawable centralSymbol = new BitmapDrawable( centerBitmap );
			((ImageButton) view).setImageDrawable( centralSymbol );
		}
	}
	

	private static void changeButtonCallBackground( Activity activity, View callButton, String description )
	{
		Bitmap buttonNormal = null;
		Bitmap buttonFocused = null;
		Bitmap buttonActive = null;
		
		// The description is matched again to choose the color set. applyViews calls this method
		// only after one of these five strings matched, so one set is always chosen.
		if ( description.equalsIgnoreCase( activity.getString( R.string.theme_button_bg_call_black ) ) )
		{
			buttonNormal = theme.images.blackButton.load();
			buttonFocused = theme.images.blackButtonFocused.load();
			buttonActive = theme.images.blackButtonActive.load();
		}
		else if ( description.equalsIgnoreCase( activity.getString( R.string.theme_button_bg_call_green ) ) )
		{
			buttonNormal = theme.images.greenButton.load();
			buttonFocused = theme.images.greenButtonFocused.load();
			buttonActive = theme.images.greenButtonActive.load();
		}
		else if ( description.equalsIgnoreCase( activity.getString( R.string.theme_button_bg_call_red ) ) )
		{
			buttonNormal = theme.images.redButton.load();
			buttonFocused = theme.images.redButtonFocused.load();
			buttonActive = theme.images.redButtonActive.load();
		}
		else if ( description.equalsIgnoreCase( activity.getString( R.string.theme_button_bg_call_white ) ) )
		{
			buttonNormal = theme.images.whiteButton.load();
			buttonFocused = theme.images.whiteButtonFocused.load();
			buttonActive = theme.images.whiteButtonActive.load();
		}
		else if ( description.equalsIgnoreCase( activity.getString( R.string.theme_button_bg_call_yellow ) ) )
		{
			buttonNormal = theme.images.yellowButton.load();
			buttonFocused = theme.images.yellowButtonFocused.load();
			buttonActive = theme.images.yellowButtonActive.load();
		}
		
		// If any of the three loads returns null, the button keeps its current background instead
		// of getting a partial state list.
		if ( buttonNormal != null && buttonActive != null && buttonFocused != null )
		{
			StateListDrawable stateListDrawable = new StateListDrawable();
			
			// Same first-match ordering as applyDialButton: pressed, then focused, then the empty
			// catch-all.
			stateListDrawable.addState( new int[] { android.R.attr.state_pressed }, new BitmapDrawable( buttonActive ) );
			stateListDrawable.addState( new int[] { android.R.attr.state_focused }, new BitmapDrawable( buttonFocused ) );
			stateListDrawable.addState( new int[0], new BitmapDrawable( buttonNormal ) );
			
			callButton.setBackgroundDrawable( stateListDrawable );
		}
	}
	
	
	// Paints the tab bar bottom-up in 2px stripes, fading the tint color channel by channel
	private static void drawTabBar( View tabBarView, int colorAndAlpha )
	{
		// The view's background must already be a BitmapDrawable, because any other drawable type
		// fails this cast with ClassCastException.
		Bitmap input = ((BitmapDrawable) tabBarView.getBackground()).getBitmap();
		
		if ( input != null )
		{
			int widthOfInput = input.getWidth();
			int heightOfInput = input.getHeight();
			// This is half the height, rounded down. A stripe whose top row, clipBottom, lies
			// below this index is in the upper half of the bar.
			final int middleOfInput = (heightOfInput >> 1);
			int rectSize = 2;

			// Painting happens on a mutable copy, so the bitmap behind the current background is
			// not modified.
			Bitmap canvasOutputBitmap = input.copy( Bitmap.Config.ARGB_8888, true );
			Canvas canvas = new Canvas( canvasOutputBitmap );

			// Alpha is unpacked once and stays fixed, while the three color channels change from
			// stripe to stripe.
			int alpha = (colorAndAlpha >> 24) & 0xff;
			int red   = (colorAndAlpha >> 16) & 0xff;
			int green = (colorAndAlpha >> 8 ) & 0xff;
			int blue  =  colorAndAlpha        & 0xff;
			
			int bottomLimit = 6;
			int topLimit = 1;
			
			// If no single channel is strictly strongest, for example red and green both 200,
			// neither flag is set and the blue branch runs.
			boolean red_middle_drop = false; 
			boolean green_middle_drop = false;
			
			// the strongest channel drops once at the middle of the bar
			if ( red > green && red > blue )
				red_middle_drop = true;
			else if ( green > blue && green > red )
				green_middle_drop = true;
			
			boolean middle_flag = false;
			
			// For a height of 10 the clipped rows run 7-8, 5-6, 3-4, 1-2 and finally 0-1, where a
			// clipBottom of -1 is raised to 0. yPos then reaches -1 and the loop stops.
			for ( int yPos = heightOfInput - 1; yPos > 0; yPos -= rectSize )
			{
				int clipBottom = yPos - rectSize;
				
				if ( clipBottom < 0 )
				{
					clipBottom = 0;
				}
				
				// REPLACE discards the previous stripe's clip, so each drawColor fills only the
				// current two rows.
				canvas.clipRect( 0, clipBottom, widthOfInput, clipBottom + rectSize, Region.Op.REPLACE );
				canvas.drawColor( colorAndAlpha );
				
				// The channel changes show from the next stripe up, because the color is repacked
				// only after drawColor. In the lower half, each branch fades one other channel by
				// topLimit per stripe. From the middle up, it cuts the strongest channel once by
				// bottomLimit and fades the remaining channel by topLimit per stripe.
				if ( red_middle_drop )
				{
					if ( clipBottom < middleOfInput )
					{
						if ( ! middle_flag )
						{
							middle_flag = true;
							// Clamping at zero keeps each channel within 0 to 255, so the value
							// cannot borrow into a neighbouring byte when the color is repacked.
							if ( red > bottomLimit )
								red -= bottomLimit;
							else red = 0;
						}
						if ( green > topLimit )
							green -= topLimit;
						else green = 0;
					}
					else
					{
						if ( blue > topLimit )
							blue -= topLimit;
						else blue = 0;
					}
				}
				else if ( green_middle_drop )
				{
					// With the default tint 0x007B6B (red 0, green 123, blue 107), this branch
					// runs. The lower half keeps lowering red, which is already 0. At the first
					// upper-half stripe green drops once to 117, and blue then loses 1 per stripe:
					// 106, 105 and so on.
					if ( clipBottom < middleOfInput )
					{
						if ( ! middle_flag )
						{
							middle_flag = true;
							if ( green > bottomLimit )
								green -= bottomLimit;
							else green = 0;
						}
						if ( blue > topLimit )
							blue -= topLimit;
						else blue = 0;
					}
					else
					{
						if ( red > topLimit )
							red -= topLimit;
						else red = 0;
					}
				}
				else			// blue_middle_drop
				{
					if ( clipBottom < middleOfInput )
					{
						if ( ! middle_flag )
						{
							middle_flag = true;
							if ( blue > bottomLimit )
								blue -= bottomLimit;
							else blue = 0;
						}
						if ( red > topLimit )
							red -= topLimit;
						else red = 0;
					}
					else
					{
						if ( green > topLimit )
							green -= topLimit;
						else green = 0;
					}
				}
				// Repacks the color with the original alpha. The new value is used for the next
				// stripe up.
				colorAndAlpha = (alpha << 24) | (red << 16) | (green << 8) | blue;
			}
			
			// Wrapping the result in a BitmapDrawable keeps the background castable, so a later
			// applyTheme can pass this view through drawTabBar again.
			BitmapDrawable backgroundDraw = new BitmapDrawable( canvasOutputBitmap );
			tabBarView.setBackgroundDrawable( backgroundDraw );
		}
	}
}
