package cz.dorvezo.ali.xml;

import cz.dorvezo.jni.JNI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *
 * Java object containing xml tree. It's mapped to C++ object and its
 * content is stored in C++ not on java stack.
 */

public class Tree
{
  /**
   * cPtr is the native tree. mRoot is true only when this object loaded the tree itself and so
   * owns it.
   */
  private long cPtr;
  private boolean mRoot;
  
  /**
   * Wraps an existing native node without owning it, so delete does nothing for it.
   */
  public Tree(long p)
  {
    cPtr=p;
    mRoot=false;
  }
  
  public Tree()
  {
  }

  /**
   * 
   * Load string representing xml into tree;
   * 
   * @param s xml string
   * @return true if loaded correctly, false if failed;
   */

  public boolean load(String s)
  {
    // Ownership follows the load result. A failed load leaves mRoot false, so delete frees
    // nothing.
    mRoot=nativeLoad(s);

    return(mRoot);
  }
  
  public boolean loadFromUrl(String url)
  {
		boolean result=false;
		StringBuffer buf = new StringBuffer();
	    try
	    {
			InputStream stream;
	        if (!url.startsWith("file://"))
	        {
				URL location = new URL(url);
				URLConnection connection = location.openConnection();
				stream = connection.getInputStream();
	        }
	        else
	        {
	            // Local file
	            String file = url.substring(7);
	            stream = new FileInputStream(new File(file));
	        }
	        
	        // Decodes with the platform default charset. Every line gets "\n" appended, so all
	        // line endings reach the parser as "\n".
	        BufferedReader in = new BufferedReader(new InputStreamReader(stream));
	
	        String inputLine;
	        try {
	            while ((inputLine = in.readLine()) != null)
	                buf.append(inputLine + "\n");
	        } finally {
	            in.close();
	        }
	        
	        String str = buf.toString();
	        // An empty response is logged and returns false without calling the native parser.
	        if(str.length() == 0)
	        {
	        	JNI.log2("XML tree, loadFromUrl("+url+") empty string");
	        }
	        else
	        {
	        	result = load(str);
	        }
		}
	    catch (Exception e)
	    {
	    	// Any failure, whether network, file or parse, is logged and reported as false.
	    	JNI.log2("XML tree, loadFromUrl("+url+")"+e.toString() );
	    }
    
	    return result;
  }

  /**
   * 
   * Releases the native tree if this object owns it.
   * 
   */

  public void delete()
  {
    if(mRoot==true)
    {
      nativeDelete();
    }

  }
  
  private native boolean nativeLoad(String s);
  
  private native void nativeDelete();
  
  public native String getName();
  
  public native void setAttribute(String key, String value);
  
  public native void setData(String s);

  /**
   * 
   * Returns map of attribute for given tree.
   * 
   * @return Map containing attributes of tag associated with tree object
   */
   
  public native Map<String,String> getAttributes();
  
  /**
   * 
   * Returns list of pointers on children tags
   * 
   * @return ArrayList containing wrapped pointers on tags
   */
    
  public native ArrayList<Tree> getChildren();
  
  public native String getData();
  
  public native String getFullData();

  /**
   * Returns the first child whose name equals tag exactly, or null if none matches.
   */
  public Tree getFirstChild(String tag)
  {
    Tree ret=null;
    List<Tree> list= getChildren();
    Iterator<Tree> i=list.iterator();
    for(;i.hasNext();)
    {
      ret=i.next();
      if(ret.getName().equals(tag))
      {
        return(ret);
      }
    }
    ret=null;
    return(ret);
  }

  public Tree getFirstChildWithAttribute(String tag,String key,String value)
  {
    Tree ret=null;
    List<Tree> list= getChildren();
    Iterator<Tree> i=list.iterator();
    for(;i.hasNext();)
    {
      ret=i.next();
      if(ret.getName().equals(tag)==false)
      {
        continue;
      }
      // A child that lacks the attribute, or has a different value, is skipped.
      String attr=ret.getAttributes().get(key);
      if((attr!=null)&&(attr.equals(value)))
      {
        return(ret);
      }
    }
    ret=null;
    return(ret);
  }
  
  @Override
  public native String toString();

}
