/*
 * Builds an alert screen at runtime from an XML string passed in the EXTRA_XML intent extra.
 * parseXml expects a root element named "root" or "alert" with optional title, message,
 * cancelTitle and buttons children. Each button child becomes a Button: URL_REDIRECT makes an
 * OpenWebButton with the url, OPEN_ACCOUNTS opens the account dialog, and any other action gives a
 * button with no listener. A static counter tracks the live instances for instanceExists. The
 * activity finishes itself on any resume except the first one after onCreate, so each launch shows
 * once.
 */
package cz.dorvezo.softphone;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.components.OpenWebButton;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class CustomAlertActivity extends SoftphoneActivity
{
    public static final String EXTRA_XML = "EXTRA_XML";
    
    /**
     * True only between onCreate and the first onResume that follows it.
     */
    private boolean wasOnCreate;
    
    /**
     * Number of instances existing
     * Incremented in onCreate, decremented in OnDestroy
     */
    private static int     instanceCount = 0;
    
    /**
     * Returns true if some instance is created and not destroyed
     */
    public static boolean instanceExists()
    {
           // The counter is static, so this answers for every instance in the process, not just
           // this one.
           return instanceCount > 0;
    }

    private void parseXml(String xml)
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // keep external entities and DTDs out of the parsed alert
            try
            {
                // If the parser does not support this feature, the exception is swallowed and
                // parsing goes on without it.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            }
            catch( ParserConfigurationException pce )
            {
            }
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            
            // The string is encoded as UTF-8, which is the XML default when the document declares
            // no encoding.
            ByteArrayInputStream stream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            Document doc = builder.parse(stream);
            // Only item(0) is taken as the root, so a leading comment or processing instruction
            // before the element would fail the name check below.
            NodeList list = doc.getChildNodes();
            
            // find root node
            if( list.getLength() < 1 )
            {
                JNI.log2("CustomAlertActivity - no root node");
                return;
            }
            Node root = list.item(0);
            
            // Either of the two element names is accepted; anything else is logged and leaves the
            // activity without content.
            if( !root.getNodeName().equals("root") && !root.getNodeName().equals("alert") )
            {
                JNI.log2("CustomAlertActivity - root node's name is not root nor alert");
                return;
            }
            
            String title = null;
            String message = null;
            String canceltitle = null;
            
            // root: title, message, cancelTitle, buttons
            Node buttons = null;
            
            // go for title, message and cancelTitle
            NodeList children = root.getChildNodes();
            int rootChildrenCnt = children.getLength();
            for( int i = 0 ; i<rootChildrenCnt ; i++ )
            {
                Node node = children.item(i);
                
                // Each matched child must have a Text first child; an empty element like <title/>
                // makes getFirstChild null and throws. The outer catch logs it, and setContentView
                // is never reached. When a name repeats, the last one wins.
                if( node.getNodeName().equals("title") )
                    title = ((Text)node.getFirstChild()).getData();
                else if( node.getNodeName().equals("message") )
                    message = ((Text)node.getFirstChild()).getData();
                else if( node.getNodeName().equals("cancelTitle") )
                    canceltitle = ((Text)node.getFirstChild()).getData();
                else if( node.getNodeName().equals("buttons") )
                    buttons = node;
            }
            
            // set title
            if( title != null )
                setTitle(title);
            
            // create main layout
            LinearLayout mainLayout = new LinearLayout(this);
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            // One LayoutParams object is shared by every added view: wrap content, 5 px margins on
            // the left, right and bottom, and centered.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = 5;
            lp.rightMargin = 5;
            lp.bottomMargin = 5;
            lp.gravity = Gravity.CENTER;
            
            if( message != null )
            {
                TextView tvMessage = new TextView(this);
                tvMessage.setText(message);
                mainLayout.addView(tvMessage, lp);
            }
            
            // go through buttons and add them; an alert may have none
            children = buttons != null ? buttons.getChildNodes() : null;
            // With no buttons element the count is 0 and the loop is skipped.
            int buttonsChildrenCnt = children != null ? children.getLength() : 0;
            for( int i = 0 ; i<buttonsChildrenCnt ; i++ )
            {
                Node node = children.item(i);
                // Children that are not button elements, including whitespace text nodes, are
                // ignored.
                if( node.getNodeName().equals("button") )
                {
                    // process button
                    String name = null;
                    String action = null;
                    String url = null;
                    
                    NodeList buttonChildren = node.getChildNodes();
                    int buttonChildrenCnt = buttonChildren.getLength();
                    for( int j = 0 ; j<buttonChildrenCnt ; j++ )
                    {
                        Node n = buttonChildren.item(j);
                        if( n.getNodeName().equals("title") )
                            name  = ((Text)n.getFirstChild()).getData();
                        else if( n.getNodeName().equals("action") )
                               action = ((Text)n.getFirstChild()).getData();
                        else if( n.getNodeName().equals("url") )
                            url = ((Text)n.getFirstChild()).getData();
                    }
                    
                    // A missing action counts as "", which gives a plain button with no listener.
                    if ( action == null ) action = "";
                    
                    // create button
                    Button button;
                    // url stays null when the button has no url child.
                    if( action.equals("URL_REDIRECT") )
                    {
                        button = new OpenWebButton(this,url);
                    }
                    else
                    {
                        button = new Button(this);
                        if( action.equals("OPEN_ACCOUNTS"))
                        {
                            button.setOnClickListener(new View.OnClickListener(){
                                public void onClick(View arg0)
                                {
                                    Util.startWhitelableAccountDialog(CustomAlertActivity.this, false);
                                }                                
                            });
                        }
                    }
                    // Without a title child the button keeps no text.
                    if( name != null ) button.setText(name);
                    
                    // add it to mainLayout
                    mainLayout.addView(button, lp);
                }
            }
            
            // cancelButton
            if( canceltitle != null )
            {
                Button cancelButton = new Button(this);
                cancelButton.setText(canceltitle);
                cancelButton.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View arg0)
                    {
                        // Cancel only closes this activity.
                        finish();
                    }                    
                });
                mainLayout.addView(cancelButton, lp);
            }
            // Reached only if every step above succeeded; on any exception the activity keeps
            // whatever content it had before.
            setContentView(mainLayout);
        }
        catch (Exception e)
        {
             JNI.log2("CustomAlertActivity "+e.toString());
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The first onResume after onCreate clears the flag; any later resume, e.g. on returning
        // from another activity, finishes this one.
        if( wasOnCreate )
            wasOnCreate = false;
        else
            finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {        
        super.onCreate(savedInstanceState);
        // The counter goes up before parsing, so instanceExists is true even when the XML is
        // missing or invalid.
        instanceCount++;
        wasOnCreate = true;

        String xml = null;
        try
        {
            // A non-String value under this key throws ClassCastException, which is ignored, and
            // xml stays null.
            xml = getIntent().getStringExtra(EXTRA_XML);
        }
        catch( ClassCastException e )
        {
        }
        
        if( xml == null )
            JNI.log2("Error, CustomAlertActivity without EXTRA_XML");
        else
            parseXml(xml);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with the increment in onCreate, so the count falls back once an instance is
        // destroyed.
        instanceCount--;
    }    
}
