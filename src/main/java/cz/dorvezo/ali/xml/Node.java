package cz.dorvezo.ali.xml;

import java.io.Serializable;

/**
 * 
 * Java class containing/processing xml node consisting of
 * string describing name of node and string with node value
 * 
 *
 */
public class Node implements Serializable
{
	private static final long serialVersionUID = 6809526424078534136L;

	private String mKey;
	private String mValue;
	/**
	 * True: mValue is plain text under mKey. False: mValue holds a whole XML fragment and mKey may
	 * be null.
	 */
	private boolean mBasic;

	public boolean isBasic()
	{
		return mBasic;
	}

	/**
	 * @return the basic value or null
	 */
	public String getBasicValue()
	{
        String value = null;
		if (mBasic)
			value = mValue;
		else if (mValue != null)
		{
			// Parses the fragment into a temporary native tree only to read its text, then frees
			// it. Returns null if parsing fails.
			Tree tree = new Tree();
			if (tree.load(mValue))
			{
				value = tree.getData();
				tree.delete();
			}
		}
		
		return value;
	}

	@Override
	public String toString()
	{
		return getXmlValue();
	}
	
	public String getXmlValue()
	{
		// An empty basic value becomes a self-closing tag. For example, key "a" with "" gives
		// "<a/>", and with "x" gives "<a>x</a>".
		return mBasic ? (mValue.length() == 0 ? "<" + mKey + "/>" : "<" + mKey + ">" + mValue + "</" + mKey + ">") : mValue;
	}
	
	public Node(String key, String value)
	{
		mKey = key;
		mValue = value;
		
		mBasic = true;
	}
	
	public Node(String xmlValue)
	{
		mValue = xmlValue;
		mBasic = false;
	}
	
	public void setBasicValue(String value)
	{
		mValue = value;
		mBasic = true;
	}

	/**
	 * 
	 * Node is identified by it's key (node name, mKey variable)
	 * This methods is removing given name prefix from node key name.
	 * so in some cases it is easier to search values in special
	 * set of names (e.g. all names starting with "my.".)
	 * 
	 * @param prefix String to be removed from key name.
	 */
	public void removeKeyPrefix(String prefix)
	{
		if (mKey != null && prefix != null)
		{
			int keyLength = mKey.length();
			int prefixLength = prefix.length();
			
			// The prefix must be strictly shorter than the key. For example, "my.name" with "my."
			// becomes "name", while a key equal to the prefix is left as it is.
			if (prefixLength < keyLength &&
				mKey.substring(0, prefixLength).equals(prefix))
				mKey = mKey.substring(prefixLength, keyLength);
		}
	}	
}
