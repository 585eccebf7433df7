/*
 * Java wrapper over an xml Tree node. Lookups go straight to the wrapped Tree. Each child wrapper
 * keeps a reference to the root wrapper, so the root stays reachable while its children are in
 * use.
 */
package cz.dorvezo.ali;

import cz.dorvezo.ali.xml.Tree;

/**
 * Account descriptor as the core hands it out. It wraps an xml Tree and frees the tree when the
 * descriptor is released.
 */
public class XMLTree extends PointerHolder
{
	private final Tree mTree;
	/**
	 * A child only points into the tree of its root, so it keeps the root from being released
	 * while the child is in use.
	 */
	private final XMLTree mRoot;

	public XMLTree(Tree tree)
	{
		this(tree, null);
	}

	private XMLTree(Tree tree, XMLTree root)
	{
		mTree = tree;
		mRoot = root;
	}

	/**
	 * @return the first child element with the given name, or null if there is none.
	 */
	public XMLTree getChild(String name)
	{
		Tree child = mTree.getFirstChild(name);
		// A child always points at the top wrapper, not at its parent: for root, then its child a,
		// then a's child b, b.mRoot is root.
		return child == null ? null : new XMLTree(child, mRoot == null ? this : mRoot);
	}

	/**
	 * @return the text of the element, "" when it has none.
	 */
	public String getValue()
	{
		String data = mTree.getData();
		return data == null ? "" : data;
	}

	/**
	 * @return the value of the attribute, or null if the element does not have it.
	 */
	public String getAttribute(String name)
	{
		return mTree.getAttributes().get(name);
	}

	/**
	 * @return the whole element as xml.
	 */
	@Override
	public String toString()
	{
		return mTree.toString();
	}

	/**
	 * Frees the tree if this descriptor owns it; children own nothing.
	 */
	@Override
	public void release()
	{
		mTree.delete();
	}
}
