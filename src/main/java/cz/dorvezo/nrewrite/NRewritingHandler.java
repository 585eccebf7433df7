/*
 * Turns the rules XML read by NRewriting.parse into a list of Rule objects as SAX events arrive.
 * startDocument creates the rule list. Each opening rule element starts fresh condition and action
 * lists, and condition and action elements are appended to them. The closing rule element wraps
 * the two lists in a Rule. Element names are compared case-insensitively with the NRewriting
 * constants.
 */
package cz.dorvezo.nrewrite;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NRewritingHandler extends DefaultHandler
{
    /**
     * Null until startDocument runs, so getRules returns null if called before parsing.
     */
    private List<Rule> rules;

    private List<RuleCondition> conditions;
    private List<RuleAction> actions;

    public NRewritingHandler()
    {
        super();
    }

    public List<Rule> getRules()
    {
        return rules;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        super.characters(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException
    {
        super.endElement(uri, localName, name);

        // Skips end tags seen before the first rule element opens, while the current lists do not
        // exist yet.
        if (rules == null || conditions == null || actions == null)
            return;

        if (localName.equalsIgnoreCase(NRewriting.RULE))
        {
            Rule rule = new Rule();
            rule.mConditions = conditions;
            rule.mActions = actions;
            rules.add(rule);
        }

    }

    @Override
    public void startDocument() throws SAXException
    {
        super.startDocument();

        rules = new ArrayList<Rule>();
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
    {
        super.startElement(uri, localName, name, attributes);

        if (localName.equalsIgnoreCase(NRewriting.RULE))
        {
            // New lists for each rule, so each Rule built in endElement owns its own lists.
            conditions = new ArrayList<RuleCondition>();
            actions = new ArrayList<RuleAction>();
        }
        else if (conditions != null && localName.equalsIgnoreCase(NRewriting.CONDITION))
        {
            RuleCondition condition = new RuleCondition();
            // A missing or non-numeric type attribute makes parseInt throw, which aborts the whole
            // parse.
            condition.setType(Integer.parseInt(attributes.getValue(NRewriting.ATT_TYPE)));
            condition.setParam(attributes.getValue(NRewriting.ATT_PARAM));
            conditions.add(condition);
        }
        else if (actions != null && localName.equalsIgnoreCase(NRewriting.ACTION))
        {
            RuleAction act = new RuleAction();
            act.setType(Integer.parseInt(attributes.getValue(NRewriting.ATT_TYPE)));
            act.setParam(attributes.getValue(NRewriting.ATT_PARAM));
            actions.add(act);
        }

    }

}
