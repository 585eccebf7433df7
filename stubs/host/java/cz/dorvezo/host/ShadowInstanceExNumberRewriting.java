package cz.dorvezo.host;

import cz.dorvezo.libsoftphoneEx.InstanceEx.NumberRewriting.Result;
import cz.dorvezo.nrewrite.RuleCondition;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.Properties;

/**
 * Stand-in for the native engine behind {@link cz.dorvezo.libsoftphoneEx.InstanceEx.NumberRewriting}: the engine can't be had here, so this
 * Robolectric shadow does its work in Java. It keeps the rules text as the app hands it over (the global set under no name, one set per
 * account id, and the address-book matching rules) in the data folder, and rewrites a number by the rules of a set: the first rule whose
 * conditions all hold applies its actions in their order; "try others" goes on with the following rules, "override dial-out account"
 * sets the result's flag.
 */
@Implements(cz.dorvezo.libsoftphoneEx.InstanceEx.NumberRewriting.class)
public class ShadowInstanceExNumberRewriting
{
	private static final String FILE = "rewriting.properties";
	private static final String GLOBAL = "rules";
	private static final String AB_MATCHING = "abMatching";

	private static Properties sRules = new Properties();

	/** Reads the rules kept in the data folder (engine init). */
	static void load()
	{
		sRules = Engine.load(FILE);
	}

	private static String key(String ruleSet)
	{
		return ruleSet == null ? GLOBAL : GLOBAL + "." + ruleSet;
	}

	/** The number as a call through the account dials it: rewritten by the global rules, then by the account's own. */
	public static Result rewrite(String accountId, String number)
	{
		return rewriteNumber(rewriteNumber(number, null).number, accountId);
	}

	@Implementation
	protected static String getABMatchingRules()
	{
		return sRules.getProperty(AB_MATCHING, "");
	}

	@Implementation
	protected static boolean setABMatchingRules(String rulestring)
	{
		sRules.setProperty(AB_MATCHING, rulestring);
		Engine.store(FILE, sRules);
		return true;
	}

	@Implementation
	protected static boolean setRewriterRules(String ruleSet, String rules)
	{
		sRules.setProperty(key(ruleSet), rules);
		Engine.store(FILE, sRules);
		return true;
	}

	@Implementation
	protected static String getRewriterRules(String ruleSetName)
	{
		return sRules.getProperty(key(ruleSetName), "");
	}

	@Implementation
	protected static Result rewriteNumber(String number, String ruleSet)
	{
		boolean override = false;
		String rules = getRewriterRules(ruleSet);
		Element root = rules.length() == 0 ? null : ShadowTree.parse(rules);
		NodeList list = root == null ? null : root.getElementsByTagName("rule");
		for (int i = 0; list != null && i < list.getLength(); i++)
		{
			Element rule = (Element) list.item(i);
			// the part of the number that "replace with" replaces: the prefix a "starts with" matched, else the whole number
			String part = number;
			boolean holds = true;
			NodeList conditions = rule.getElementsByTagName("condition");
			for (int c = 0; c < conditions.getLength(); c++)
			{
				Element condition = (Element) conditions.item(c);
				int type = Integer.parseInt(condition.getAttribute("type"));
				holds &= holds(type, condition.getAttribute("param"), number);
				if (type == RuleCondition.STARTS_WITH)
					part = condition.getAttribute("param");
			}
			if (!holds)
				continue;
			boolean tryOthers = false;
			NodeList actions = rule.getElementsByTagName("action");
			for (int a = 0; a < actions.getLength(); a++)
			{
				Element action = (Element) actions.item(a);
				String param = action.getAttribute("param");
				switch (Integer.parseInt(action.getAttribute("type")))
				{
					case 1: // replace with
						int at = number.indexOf(part);
						if (at >= 0)
							number = number.substring(0, at) + param + number.substring(at + part.length());
						break;
					case 2: // prepend
						number = param + number;
						break;
					case 3: // append
						number = number + param;
						break;
					case 4: // try others
						tryOthers = true;
						break;
					case 5: // override dial-out account
						override = true;
						break;
				}
			}
			if (!tryOthers)
				break;
		}
		return new Result(number, override);
	}

	private static boolean holds(int type, String param, String number)
	{
		int length = param.matches("[0-9]{1,9}") ? Integer.parseInt(param) : -1;
		switch (type)
		{
			case RuleCondition.STARTS_WITH:
				return number.startsWith(param);
			case RuleCondition.DOES_NOT_START_WITH:
				return !number.startsWith(param);
			case RuleCondition.EQUALS:
				return number.equals(param);
			case RuleCondition.LENGTH_EQUALS:
				return length >= 0 && number.length() == length;
			case RuleCondition.SHORTER_THAN:
				return length >= 0 && number.length() < length;
			case RuleCondition.LONGER_THAN:
				return length >= 0 && number.length() > length;
			default:
				return false;
		}
	}

	@Resetter
	public static void reset()
	{
		sRules = new Properties();
	}
}
