/*
 * Parses one account XML string into its root attributes plus a map from each child element's name
 * to a Node built from that child's XML. The constructor fills these fields; isGsm and getNotNull
 * then read them, and the static helpers merge or serialize node maps.
 */
package cz.dorvezo.forms.data;

import cz.dorvezo.ali.xml.Node;
import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.jni.JNI;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Account parsed from XML.
 */
public class Account
{
	public Map<String, String> mRootAttrs;
	
	public boolean mDisabled;
	public String mId;
	
	public HashMap<String, Node> mMap;

	/**
	 * On parse failure the XML is logged and every field stays null or false, so the other
	 * instance members must not be called on such an account. A child name seen twice keeps the
	 * last node.
	 */
	public Account(String xml)
	{
		Tree t = new Tree();
		
		if (!t.load(xml))
		{
			JNI.log2("Account(String xml) error");
			JNI.log2(xml);
		}
		else
		{
			List<Tree> v;
			
			mRootAttrs = t.getAttributes();
			
			String id = mRootAttrs.get("id");
			
			String disabled = mRootAttrs.get("disabled");
			// disabled is set only for exactly "1"; a missing id becomes the empty string.
			mDisabled = disabled != null && disabled.equals("1");
			mId = id != null ? id : "";
			
			mMap = new HashMap<String, Node>();
			
			v = t.getChildren();
			for (Tree child: v)
			{
				mMap.put(child.getName(), new Node(child.toString()));
			}
			t.delete();
		}
	}
	
	public boolean isGsm()
	{
		String type = mRootAttrs.get("type");
		return type != null && type.equals("gsm");
	}
	
	/**
	 * Writes one node's XML per line, in HashMap iteration order.
	 */
	static public String map2Xml(HashMap<String, Node> map)
	{
		Iterator<String> k =  map.keySet().iterator(); 
		StringBuffer buf = new StringBuffer();
		while (k.hasNext())
		{
			String key = k.next();
			buf.append(map.get(key).getXmlValue());
			buf.append('\n');
		}
		return new String(buf);
	}
	
	/**
	 * Entries of map2 overwrite entries in map1 that have the same key.
	 */
	static public void add(HashMap<String, Node> map1, HashMap<String, Node> map2)
	{
		Iterator<String> k = map2.keySet().iterator();
		while (k.hasNext())
		{
			String key = k.next();
			map1.put(key, map2.get(key));
		}
	}
	
	public String getNotNull(String nodeTag)
	{
		Node n = mMap.get(nodeTag);
		String r = (n != null) ? n.getBasicValue() : null;
		return (r == null) ? "" : r;
	}
	
}
