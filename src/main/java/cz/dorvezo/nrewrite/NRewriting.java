/*
 * Loads, saves and applies number-rewriting rules that the native softphone layer holds as an XML
 * string. parse fetches that string through InstanceEx.NumberRewriting, runs it through
 * NRewritingHandler with a SAX reader and keeps the resulting Rule list in mRules. saveRules
 * writes mRules back out in the same element layout. The static flag
 * NRewritingUtil.sIsNumberRewriting is read on every load and save to pick the per-account
 * rewriter rules or the AB matching rules, so it must be set before either call.
 */
package cz.dorvezo.nrewrite;

import android.util.Log;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphoneEx.InstanceEx;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class NRewriting
{
    /**
     * Element and attribute names shared by parse, saveRules and NRewritingHandler; saved XML only
     * reads back correctly while all three use these same strings.
     */
    public static final String REWRITING = "rewriting";
    public static final String RULE = "rule";
    public static final String CONDITIONS = "conditions";
    public static final String CONDITION = "condition";
    public static final String ATT_TYPE = "type";
    public static final String ATT_PARAM = "param";
    public static final String ACTIONS = "actions";
    public static final String ACTION = "action";

    /**
     * SharedPreferences file name and keys; NRewritingUtil stores the dial-out override flag under
     * PREFS_NREWRITING_OVERRIDE_DIAL in this file.
     */
    public static final String PREFS_NREWRITING = "NumberRewriting";
    public static final String PREFS_NREWRITING_MAIN = "MainRewriting";
    public static final String PREFS_NREWRITING_OVERRIDE_DIAL = "NumberRewriting_override";
    public static final String EXTRA_INDEX_RULE_EDIT = "edit_rule";

    /**
     * Rule list edited in place by callers and serialized by saveRules; it is empty after the
     * no-argument constructor or an empty load, and null after a failed load.
     */
    public List<Rule> mRules;

    public NRewriting()
    {
        mRules = new ArrayList<Rule>();
    }

    public NRewriting(String accountId)
    {
        parse(accountId);
    }

    /**
     * Replaces mRules with a fresh read from the native layer, discarding any edits not yet saved.
     */
    public void load(String accountId)
    {
        parse(accountId);
    }

    private void parse(String accountId)
    {
        try
        {
            // Cleared first, so if anything below throws, mRules stays null rather than keeping
            // the previous list.
            mRules = null;
            String rules = null;

            if (NRewritingUtil.sIsNumberRewriting)
            {
                // An empty id is passed on as null, so "" and null select the same rule set.
                if (accountId == null || accountId.equals(""))
                    rules = InstanceEx.NumberRewriting.getRewriterRules(null);
                else
                    rules = InstanceEx.NumberRewriting.getRewriterRules(accountId);
            }
            else
            {
                rules = InstanceEx.NumberRewriting.getABMatchingRules();
            }

            // An empty string or a bare "</>" both mean no rules and give an empty list without
            // running the parser.
            if (rules.equals("") || rules.equals("</>"))
            {
                mRules = new ArrayList<Rule>();
            }
            else
            {
                //
                // Parse the rules XML into the rule list
                //
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();

                // Never resolve external entities
                xr.setEntityResolver(new EntityResolver()
                {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId)
                    {
                        return new InputSource(new StringReader(""));
                    }
                });

                NRewritingHandler nrewritingHandler = new NRewritingHandler();
                xr.setContentHandler(nrewritingHandler);

                InputSource is = new InputSource();
                is.setEncoding("UTF-8");
                is.setCharacterStream(new StringReader(rules));

                xr.parse(is);
                // The handler fills its list during parsing, so the list is read only after parse
                // returns.
                mRules = nrewritingHandler.getRules();
            }
        }
        catch (Exception e)
        {
            // Any failure, including a type attribute that is missing or not a number, reaches the
            // caller as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public boolean saveRules(String accountId)
    {
        JNI.log3("@@@ Number rewriter is saving for account id = " + accountId);
        //
        // Build xml string from rule list
        //
        StringBuilder sb = new StringBuilder();

        // Layout for one rule: <rewriting><rule><conditions><condition type="1"
        // param="00"/></conditions><actions>...</actions></rule></rewriting>; the type is an int
        // and needs no escaping, while the param goes through escapeXml.
        sb.append("<" + REWRITING + ">");
        for (Rule rule : mRules)
        {
            sb.append("<" + RULE + ">");
            sb.append("<" + CONDITIONS + ">");
            for (RuleCondition ruleCondition : rule.mConditions)
            {
                sb.append("<" + CONDITION + " " + ATT_TYPE + "=\"" + ruleCondition.getType() + "\" " + ATT_PARAM + "=\"" + escapeXml(ruleCondition.getParam()) + "\"" + "/>");
            }
            sb.append("</" + CONDITIONS + ">");

            sb.append("<" + ACTIONS + ">");
            for (RuleAction ruleAction : rule.mActions)
            {
                sb.append("<" + ACTION + " " + ATT_TYPE + "=\"" + ruleAction.getType() + "\" " + ATT_PARAM + "=\"" + escapeXml(ruleAction.getParam()) + "\"" + "/>");
            }
            sb.append("</" + ACTIONS + ">");
            sb.append("</" + RULE + ">");
        }
        sb.append("</" + REWRITING + ">");
        Log.i("Save Number Rewriting", sb.toString());

        //
        // Save numberRewriting
        //
        Boolean isSave = false;
        if (NRewritingUtil.sIsNumberRewriting)
        {
            // Same empty-to-null mapping of the account id as in parse, so a save lands in the
            // rule set a later load reads.
            if (accountId == null || accountId.equals(""))
                isSave = InstanceEx.NumberRewriting.setRewriterRules(null, sb.toString());
            else
                isSave = InstanceEx.NumberRewriting.setRewriterRules(accountId, sb.toString());
        }
        else
        {
            isSave = InstanceEx.NumberRewriting.setABMatchingRules(sb.toString());
        }

        // Returns the native layer's success flag; mRules is left as it is whether or not the
        // store succeeded.
        return isSave;
    }

    // Escapes a value for use inside a double-quoted XML attribute
    private static String escapeXml(String value)
    {
        if (value == null)
            return null;
        // The ampersand is replaced first, so entities added by the later replacements are not
        // escaped twice. Example: a&"b becomes a&amp;&quot;b.
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * The account id is passed through unchanged as the rule set, with no empty-to-null mapping.
     */
    public Result rewriteNumber(String accountId, String number)
    {
        Result result = new Result();
        // The native call takes the number first and the account id second, the reverse of this
        // method's parameter order.
        InstanceEx.NumberRewriting.Result rewritten = InstanceEx.NumberRewriting.rewriteNumber(number, accountId);
        result.setRewriteNumber(rewritten.number);
        result.setFlagDialOutAccountOverride(rewritten.overrideDialOutAccount);

        return result;
    }
}
