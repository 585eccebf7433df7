/*
 * Static store shared across the app for parsed provider configuration trees, per-provider icons
 * and the last clicked number; icon access is synchronized on the class.
 */
package cz.dorvezo.config;

import android.graphics.drawable.Drawable;

import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.util.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * Data share storage
 */
public class Data
{
	public static Tree preconfiguredProvidersTree = null;
	private static Map<Integer, Tree> whitelableAccountTrees =
			new HashMap<Integer, Tree>();
	private static Map<String, Drawable> preconfiguredProvidersMainIcons =
			new HashMap<String, Drawable>();

	public static String clickedNumber = null;

	/**
	 * On a lookup miss, a new Tree is parsed from the resource with this id; if parsing fails,
	 * null is returned.
	 */
	public static Tree getWhitelableAccountTree(int id)
	{
		Tree t = whitelableAccountTrees.get(id);
		if (t == null)
		{
			t = new Tree();
			if (!t.load(Util.readResource(id)))
			{
				t = null;
			}
		}
		return t;
	}
	
	public synchronized static Drawable getPreconfiguredMainIcon(String referenceName)
	{
		return preconfiguredProvidersMainIcons.get(referenceName);
	}
	public synchronized static void addPreconfiguredMainIcon(String referenceName, Drawable icon)
	{
		preconfiguredProvidersMainIcons.put(referenceName, icon);		
	}
	
	
	/**
	 * Pairs a label with either a resource id or a Drawable, with the unused one left at 0 or
	 * null.
	 */
	public static class TextIcon
	{	
		public String mText;
		public int mIcon;
		public Drawable mDrawable;

		public TextIcon(String text, int icon)
		{
			mText = text;
			mIcon = icon;
			mDrawable = null;
		}
		
		public TextIcon(String text, Drawable drawable)
		{
			mText = text;
			mIcon = 0;
			mDrawable = drawable;
		}

	}
}
