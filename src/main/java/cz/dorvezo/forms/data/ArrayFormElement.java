/*
 * Form value that holds an ordered, growable list of form elements appended through add.
 */
package cz.dorvezo.forms.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Dynamic array of form elements.
 */
public class ArrayFormElement extends Value
{
	public List<FormElement> mElements = new ArrayList<FormElement>();
	
	public void add(FormElement fe)
	{
		mElements.add(fe);
	}
}
