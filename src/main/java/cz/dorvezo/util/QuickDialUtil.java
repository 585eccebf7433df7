/*
 * Stores quick-dial entries in the app's private files directory, as one XML file plus one PNG
 * photo per entry, and keeps a lookup map from phone number to entry. save writes the SparseArray
 * out as item elements, using each key as the id attribute, and then rebuilds the lookup map by
 * reading the file back through load. queryByNumber builds the same map lazily on its first call.
 * Most failures are swallowed (some are printed), so callers get null, an empty array or a partial
 * result instead of an exception.
 */
package cz.dorvezo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.util.Xml;

import cz.dorvezo.service.SoftphoneApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class QuickDialUtil {
	public static final String FILEPHOTO = "QuickDial.";
	public static final String FILEXML = "QuickDial.xml";
	public static final String UTF8 = "utf-8";
	public static final String ITEMS = "items";
	public static final String ITEM = "item";
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String LABEL = "label";
	public static final String NUMBER = "number";

	/**
	 * photoId is fixed at construction and picks the photo file; name, label and number are public
	 * so load can set them reflectively by tag name.
	 */
	public static class QuickDialItem implements Serializable {
		private static final long serialVersionUID = -7302135747773978540L;
		public final int photoId;
		public String name;
		public String label;
		public String number;

		public QuickDialItem(int id) {
			photoId = id;
		}

		/**
		 * For example, photoId 7 gives the file name "QuickDial.7".
		 */
		public String getPhotoFile() {
			return FILEPHOTO + photoId;
		}
	}
	/**
	 * Returns null when the file is missing, which is ignored silently, or when it cannot be
	 * decoded.
	 */
	public static Bitmap loadPhoto(Context context, String filename) {
		Bitmap bm = null;
		try {
			FileInputStream photo = context.openFileInput(filename);
			bm = BitmapFactory.decodeStream(photo);
			photo.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bm;
	}
	public static void savePhoto(Context context, Bitmap bm, String filename) {
		try {
			FileOutputStream photo = context.openFileOutput(filename, Context.MODE_PRIVATE);
			bm.compress(Bitmap.CompressFormat.PNG, 100, photo);
			photo.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public static void removePhoto(Context context, String filename) {
		// The result of delete is ignored, so removing a file that does not exist is not an error.
		new File(context.getFilesDir(), filename).delete();
	}

	public static void save(Context context, SparseArray<QuickDialItem> items) {
		try (FileOutputStream file = context.openFileOutput(FILEXML, Context.MODE_PRIVATE)) {
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(file, UTF8);
			serializer.startDocument(UTF8, null);
			serializer.startTag(null, ITEMS);
			for (int i=0; i<items.size(); i++) {
				QuickDialItem item = items.valueAt(i);
				serializer.startTag(null, ITEM);
				// The array key, not item.photoId, is written as the id; load uses that id both as
				// the key and as the new photoId.
				serializer.attribute(null, ID, String.valueOf(items.keyAt(i)));
				serializer.startTag(null, NAME);
				serializer.text(item.name);
				serializer.endTag(null, NAME);
				serializer.startTag(null, LABEL);
				// A null label is written as empty text, so after a reload it typically stays null
				// because there is no text event.
				serializer.text(item.label == null ? "" : item.label);
				serializer.endTag(null, LABEL);
				serializer.startTag(null, NUMBER);
				serializer.text(item.number);
				serializer.endTag(null, NUMBER);
				serializer.endTag(null, ITEM);
			}
			serializer.endTag(null, ITEMS);
			serializer.endDocument();
			file.close();
			// The map is rebuilt from the file just written, so queryByNumber sees the saved
			// entries.
			loadContatctMap();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static SparseArray<QuickDialItem> load(Context context) {
		SparseArray<QuickDialItem> items = new SparseArray<QuickDialItem>();
		try (FileInputStream file = context.openFileInput(FILEXML)) {
			XmlPullParser parser = Xml.newPullParser();
			int id = 0;
			String text = null;
			QuickDialItem item = null;
			parser.setInput(file, null);
			// text holds the name of the most recent start tag; the TEXT case uses it to pick
			// which field receives the text.
			for (int eventType=parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType=parser.next()) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					text = parser.getName();
					if (text.equals(ITEM)) {
						// A missing or non-numeric id throws, which ends parsing and returns only
						// the items completed so far.
						id = Integer.parseInt(parser.getAttributeValue(null, ID));
						item = new QuickDialItem(id);
					}
					break;
				case XmlPullParser.END_TAG:
					if (item != null) {
						text = parser.getName();
						if (text.equals(ITEM)) {
							// An item is stored only when its closing tag is reached.
							items.put(id, item);
							item = null;
						}
					}
					break;
				case XmlPullParser.TEXT:
					if (item != null) {
						// the last tag name is the name of the item field to set
						try {
							Field itemField = item.getClass().getField(text);
							itemField.set(item, parser.getText());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				}
			}
			file.close();
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		return items;
	}

	/**
	 * Stays null until the first save or query.
	 */
	private static Map<String, QuickDialItem> sContactMatchMap = null;

	private static void loadContatctMap() {
		SparseArray<QuickDialItem> items = load(SoftphoneApplication.sInstance);
		int len = items.size();
		sContactMatchMap = new HashMap<String, QuickDialUtil.QuickDialItem>();
		for (int i = 0; i < len; i++) {
			int key = items.keyAt(i);
			QuickDialItem item = items.get(key);
			// If two entries share a number, the one later in key order replaces the earlier one.
			sContactMatchMap.put(item.number, item);
		}

	}

	public static QuickDialItem queryByNumber(String number) {
		if (sContactMatchMap == null) {
			loadContatctMap();
		}
		return sContactMatchMap.get(number);
	}
}
