/*
 * Form value holding an ordered list of strings appended through add.
 */
package cz.dorvezo.forms.data;

import java.util.ArrayList;
import java.util.List;

public class ArrayString extends Value
{
	public List<String> mElements = new ArrayList<String>();
	
	public void add(String s)
	{
		mElements.add(s);
	}
}
