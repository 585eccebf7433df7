/*
 * Renders any object as text by reflection. Boxed numbers, booleans and strings print through
 * toString. Arrays and other objects are expanded recursively, and enums print by constant name.
 * An object's fields include those inherited from each superclass. Each nested level adds a tab to
 * the indent string, and that string is what bounds the depth.
 */
package cz.dorvezo.ali;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

/**
 *
 * Dump.dump(yourVariable) returns the entire structure
 * of yourVariable as a string.
 * You can use it inside of you code to debug your stuff.
 *
 */

public class Dump
{

  static public String dump(Object o)
  {
    // Starts with an empty indent. Nested calls then run at indent lengths 1 to 5, and at length 5
    // only class names are printed.
    return dump(o, "");
  }

  /**
   *
   * @param o - object which you want print out
   * @param indent used recursively to display structure of object
   * @return string containing object structure or String value of object
   */
  static public String dump(Object o, String indent)
  {
    // A null object yields the literal text "null".
    String s = "null";
    
    if (o != null)
    {
        Class c = o.getClass();
        
        // stop recursion on low level classes

        if (c.isPrimitive()||
                (c == Long.class)||
                (c == String.class)||
                (c == Integer.class)||
                (c == Boolean.class)||
                (c == Short.class)||
                (c == Byte.class)||
                (c == String.class))
                        
        {
      	    // These types end the recursion, so their own fields are never walked.
      	    s = o.toString();
        }
        else
    	{
            StringBuffer dbg = new StringBuffer();

    		if (c.isArray())
    		{
                dbg.append("Array: ");
                dbg.append("[");

                for (int i=0;i<Array.getLength(o);i++)
        		{
                    // Separators come before every element except the first, so the list has no
                    // trailing comma.
                    if (i>0)
                        dbg.append(",\n").append(indent);

                    // Once the indent reaches five tabs, elements print as their class name (or
                    // "null") instead of recursing. This bounds the output for deep or cyclic
                    // structures.
                    if (indent.length() >= 5)
                    {
                        Object ob = Array.get(o, i);
                        if (ob == null)
                            dbg.append("null");
                        else
                            dbg.append(ob.getClass().getName());
                    }
                    else
                    {
                        dbg.append(dump(Array.get(o, i),indent +"\t"));
            		}
				}

                dbg.append("\n").append(indent).append("]");
    		}
    		else if (c.isEnum())
            {
                // Enums are shown by constant name only, without their fields.
                dbg.append("Class ").append(c.getName()).append(": ").append(((Enum) o).name());
            }
    		else
    		{
                dbg.append("Class ").append(c.getName()).append(": {\n").append(indent);

				// The flag is kept outside the superclass loop, so the separators also run on
				// between one class's fields and the next.
				boolean comma = false;
				// Walks up to the root class, where getSuperclass returns null.
				while (c != null)
				{
                    Field fields[] = c.getDeclaredFields();
                    
                    for (int i = 0; i < fields.length; i++)
                    {
                        // Skips synthetic fields and fields whose declared type is Class.
                        if (!fields[i].isSynthetic() && (fields[i].getType().getName() != "java.lang.Class"))
                        {
                            if (comma)
                                dbg.append(",\n").append(indent);
                            
                            comma = true;

                            // Allows private and protected fields to be read.
                            fields[i].setAccessible(true);

                            dbg.append(fields[i].getName());
                            dbg.append(" = ");
                            try
                            {
                                if (indent.length() >= 5)
                                {
                                    Object ob = fields[i].get(o);
                                    if (ob == null)
                                        dbg.append("null");
                                    else
                                        dbg.append(ob.getClass().getName());
                                }
                                else
                                {
                                    dbg.append(dump(fields[i].get(o), indent +"\t"));
                                }
                            }
                            catch (IllegalAccessException e)
                            {
                                // If access still fails, the exception message takes the place of
                                // the value.
                                dbg.append(e.getMessage());
                            }
                        }
                    }

					c = c.getSuperclass();
				}
				dbg.append("}");
			}
    		s = dbg.toString();
    	}
    }

    return s;
  }
}
