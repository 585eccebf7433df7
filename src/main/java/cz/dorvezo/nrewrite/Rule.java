/*
 * One rewriting rule: a list of conditions paired with a list of actions, both starting empty
 * until NRewritingHandler replaces them.
 */
package cz.dorvezo.nrewrite;

import java.util.ArrayList;
import java.util.List;

public class Rule
{
    public List<RuleCondition> mConditions;
    public List<RuleAction> mActions;

    public Rule()
    {
        mConditions = new ArrayList<RuleCondition>();
        mActions = new ArrayList<RuleAction>();
    }
}
