/*
 * Checks TableRule matching on its own, then how ExtractionRuleset chooses among several include
 * rules and answers inclusion and exclusion separately.
 */
package com.welvaza.sfdc.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.welvaza.sfdc.manager.ExtractionRuleset.TableRule;

// Job 6: choosing tables with -include, -exclude and -config rules
public class ExtractionRulesetTest
{
    @Test
    public void ruleMatching()
    {
        // Surrounding spaces are trimmed, and a plain name matches the whole table name
        // case-insensitively, never a prefix or a longer name.
        TableRule name = new TableRule(" Account ");
        assertTrue(name.isMatch("Account"));
        assertTrue(name.isMatch("ACCOUNT"));
        assertFalse(name.isMatch("AccountHistory"));
        assertFalse(name.isMatch("Account__c"));
        // The text acts as a regular expression that must match the whole name, ignoring case.
        TableRule regexp = new TableRule(".*__c");
        assertTrue(regexp.isMatch("Invoice__c"));
        assertTrue(regexp.isMatch("INVOICE__C"));
        assertFalse(regexp.isMatch("Invoice__cx"));
        // "*" matches every table name even though it is not a valid regular expression by itself.
        TableRule all = new TableRule("*");
        assertTrue(all.isMatch("Contact"));
        assertTrue(all.isMatch("Invoice__c"));
    }

    @Test
    public void includeExclude()
    {
        ExtractionRuleset rules = new ExtractionRuleset();
        // A ruleset with no include rules includes nothing.
        assertFalse(rules.isTableIncluded("Account"));
        TableRule account = new TableRule("account", true, false);
        TableRule custom = new TableRule("Inv.*");
        rules.includeTable(account);
        rules.includeTable(custom);
        rules.includeTable(new TableRule("*"));
        rules.excludeTable(new TableRule("Contact|Attachment"));
        // Account and Invoice__c each match both their own rule and the later "*", and
        // findRuleOfTable returns the rule added earlier.
        assertSame(account, rules.findRuleOfTable("Account"));
        assertSame(custom, rules.findRuleOfTable("Invoice__c"));
        assertTrue(rules.findRuleOfTable("Account").isIncludeReferencedTables());
        // Contact is included through "*" and excluded at the same time; the two questions are
        // answered separately.
        assertTrue(rules.isTableIncluded("Contact"));
        assertTrue(rules.isTableExcluded("contact"));
        assertTrue(rules.isTableExcluded("Attachment"));
        assertFalse(rules.isTableExcluded("Account"));

        ExtractionRuleset only = new ExtractionRuleset();
        only.includeTable(new TableRule("Account"));
        // Without "*", a table no rule matches gets null and is not included.
        assertNull(only.findRuleOfTable("Contact"));
        assertFalse(only.isTableIncluded("Contact"));
    }
}
