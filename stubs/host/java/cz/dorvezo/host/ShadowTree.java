package cz.dorvezo.host;

import cz.dorvezo.ali.xml.Tree;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the native engine behind {@link cz.dorvezo.ali.xml.Tree}: the engine keeps xml trees natively; here a
 * tree is an element of the JDK's DOM parser. A handle table maps the Tree's native pointer (cPtr) to its element, so a
 * child wrapped with {@code new Tree(long)} names its element the same way.
 */
@Implements(Tree.class)
public class ShadowTree
{
	private static final Map<Long, Element> sElements = new HashMap<Long, Element>();
	private static final Map<Element, Long> sHandles = new IdentityHashMap<Element, Long>();
	/** The handles given out for the elements of each tree, so that freeing a tree frees them all. */
	private static final Map<Document, List<Long>> sTrees = new IdentityHashMap<Document, List<Long>>();
	private static long sNextHandle = 1;
	/** Making a parser takes long; each thread keeps one. */
	private static final ThreadLocal<DocumentBuilder> sParser = ThreadLocal.withInitial(() -> {
		try
		{
			DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			parser.setErrorHandler(new DefaultHandler());
			return parser;
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	});

	@RealObject
	private Tree mTree;

	/** @return the root element of the xml, or null when it does not parse. */
	public static Element parse(String xml)
	{
		try
		{
			return sParser.get().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** @return the element as xml, without a declaration. */
	public static String serialize(Element element)
	{
		StringBuilder b = new StringBuilder();
		write(element, b);
		return b.toString();
	}

	private static void write(Node node, StringBuilder b)
	{
		if (node.getNodeType() == Node.ELEMENT_NODE)
		{
			Element e = (Element) node;
			b.append('<').append(e.getTagName());
			NamedNodeMap attributes = e.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++)
			{
				Attr a = (Attr) attributes.item(i);
				b.append(' ').append(a.getName()).append("=\"").append(escape(a.getValue())).append('"');
			}
			if (!e.hasChildNodes())
			{
				b.append("/>");
				return;
			}
			b.append('>');
			writeChildren(e, b);
			b.append("</").append(e.getTagName()).append('>');
		}
		else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
		{
			b.append(escape(node.getNodeValue()));
		}
	}

	private static void writeChildren(Element e, StringBuilder b)
	{
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			write(n, b);
	}

	private static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static synchronized long handle(Element e)
	{
		Long h = sHandles.get(e);
		if (h == null)
		{
			h = sNextHandle++;
			sHandles.put(e, h);
			sElements.put(h, e);
			sTrees.computeIfAbsent(e.getOwnerDocument(), d -> new ArrayList<Long>()).add(h);
		}
		return h;
	}

	private static synchronized Element element(long handle)
	{
		return sElements.get(handle);
	}

	private Element element()
	{
		return element(ReflectionHelpers.<Long>getField(mTree, "cPtr"));
	}

	@Implementation
	protected boolean nativeLoad(String s)
	{
		Element root = s == null ? null : parse(s);
		if (root == null)
			return false;
		ReflectionHelpers.setField(mTree, "cPtr", handle(root));
		return true;
	}

	/** Frees the tree: the handles of its root and of every element of its document. */
	@Implementation
	protected void nativeDelete()
	{
		synchronized (ShadowTree.class)
		{
			Element root = element();
			if (root == null)
				return;
			for (Long h : sTrees.remove(root.getOwnerDocument()))
				sHandles.remove(sElements.remove(h));
		}
	}

	@Implementation
	protected String getName()
	{
		return element().getTagName();
	}

	@Implementation
	protected void setAttribute(String key, String value)
	{
		element().setAttribute(key, value);
	}

	@Implementation
	protected void setData(String s)
	{
		element().setTextContent(s);
	}

	@Implementation
	protected Map<String, String> getAttributes()
	{
		Map<String, String> result = new LinkedHashMap<String, String>();
		NamedNodeMap attributes = element().getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
		{
			Attr a = (Attr) attributes.item(i);
			result.put(a.getName(), a.getValue());
		}
		return result;
	}

	@Implementation
	protected ArrayList<Tree> getChildren()
	{
		ArrayList<Tree> result = new ArrayList<Tree>();
		for (Node n = element().getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE)
				result.add(new Tree(handle((Element) n)));
		}
		return result;
	}

	/** @return the element's own text, without that of its children. */
	@Implementation
	protected String getData()
	{
		StringBuilder b = new StringBuilder();
		for (Node n = element().getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
				b.append(n.getNodeValue());
		}
		return b.toString();
	}

	/** @return everything inside the element, as xml. */
	@Implementation
	protected String getFullData()
	{
		StringBuilder b = new StringBuilder();
		writeChildren(element(), b);
		return b.toString();
	}

	@Override
	@Implementation
	public String toString()
	{
		return serialize(element());
	}

	@Resetter
	public static synchronized void reset()
	{
		// Handles are not given out again: a tree of an earlier test that the collector finalizes now frees only its own.
		sElements.clear();
		sHandles.clear();
		sTrees.clear();
	}
}
