/*
 * Converts a parsed XML plist tree into the form data model. A dict becomes a FormElement, an
 * array becomes an ArrayString or an ArrayFormElement, and string, true and integer elements
 * become leaf values. convertRecursive dispatches on the element name and recurses through dicts
 * and arrays.
 */
package cz.dorvezo.forms.data;

import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.jni.JNI;

import java.util.Iterator;
import java.util.List;

public class Tree2FormElement {
	public static FormElement convertPlist(Tree tree) {
		FormElement f = null;
		try {
			// A root that converts to another Value type throws ClassCastException, which is
			// logged and gives null.
			f = (FormElement) convertRecursive(tree);
		} catch (ClassCastException e) {
			JNI.log2("Tree2FormElement " + e.toString());
		}
		return f;
	}

	/**
	 * Converts the first plist child whose tag attribute equals tag. Null if t is null or no child
	 * matches.
	 */
	public static FormElement convertAccount(Tree t, String tag) {
		FormElement f;
		if(t != null) {
			Tree plist = t.getFirstChildWithAttribute("plist", "tag", tag);
			if (plist == null) { 
				f = null;
			} else {
				f = convertPlist(plist);
			}
		} else {
			f = null;
		}
		return f;
	}


	private static Value convertRecursive(Tree tree) {
		Value v = null;
		String name = tree.getName();
		// Element names other than the six handled below yield null.
		if(name.equals("plist")) {
			v = convertRecursivePlist(tree);
		} else if(name.equals("array")) {
			v = convertRecursiveArray(tree);
		} else if(name.equals("dict")) {
			v = convertRecursiveDict(tree);
		} else if(name.equals("string")) {
			v = new StringValue(tree.getData());
		} else if(name.equals("true")) {
			v = new TrueValue();
		} else if(name.equals("integer")) {
			try {
				// A non-numeric integer is logged and stored as a null value.
				v = new IntValue(tree.getData());
			} catch (NumberFormatException e) {
				JNI.log2("Tree2FormElement " + e.toString());
				v = null;
			}
		}
		return v;
	}

	private static FormElement convertRecursiveDict(Tree tree) {
		FormElement f = new FormElement();
		Iterator<Tree> i = tree.getChildren().iterator();
		// Children are read as key/value pairs. A trailing child with no successor ends the loop.
		// A non-key element is skipped on its own, so the element after it is tried as a key.
		while(i.hasNext()) {
			Tree t = i.next();
			if(i.hasNext()) {
				if(t.getName().equals("key")) {
					String s = t.getData();
					Value v = convertRecursive(i.next());
					f.addKey(s);
					f.setValue(v);
				}
			} else {
				break;
			}
		}
		return f;
	}

	private static Value convertRecursiveArray(Tree tree) {	
		Value v = null;
		List<Tree> l = tree.getChildren();
		Iterator<Tree> i = l.iterator();
		// The first child decides the array type. If it is a string, every child's text goes into
		// an ArrayString whatever its own name. Otherwise each child is cast to FormElement, and
		// any that convert to another type are logged and dropped.
		if(!l.isEmpty() && 
		   (l.get(0).getName().equals("string"))) {
			ArrayString as = new ArrayString();
			v = as;
			while(i.hasNext()) {
				as.add(i.next().getData());
			}
		} else {
			ArrayFormElement af = new ArrayFormElement();
			while(i.hasNext()) {
				Tree t = i.next();
				try {
					FormElement f = (FormElement) convertRecursive(t);
					af.add(f);
				} catch (ClassCastException e) {
					JNI.log2(e.toString());
				}
			}
			v = af;
		}
		return v;
	}

	private static FormElement convertRecursivePlist(Tree tree) {
		// Only the first dict child of the plist is converted.
		return convertRecursiveDict(tree.getFirstChild("dict"));
	}

}
