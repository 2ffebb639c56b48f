// The include and exclude rules that choose the tables to back up or restore.
package com.welvaza.sfdc.manager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ExtractionRuleset
{
    /**
     * One rule for choosing tables: a name pattern, whether to follow referenced tables, whether
     * the selection is partial, and an optional predicate.
     */
    public static class TableRule
    {
        private String regexp;
        private Pattern pattern;
        private boolean includeReferenced;
        private boolean partialSelected;
        /**
         * Stays null until setPredicate is called.
         */
        private String predicate = null;

        public TableRule(String name)
        {
            this(name, false, false);
        }

        // name is a table name or a regular expression, matched whole and case-insensitively; "*" is every table
        public TableRule(String name, boolean includeReferenced, boolean partialSelected)
        {
            this.regexp = name.trim();
            // A lone "*" is not a valid regex, so it is turned into ".*". Any other name is used
            // as a regex, so a "." in it matches any character.
            this.pattern = Pattern.compile("*".equals(regexp) ? ".*" : regexp, Pattern.CASE_INSENSITIVE);
            this.includeReferenced = includeReferenced;
            this.partialSelected = partialSelected;
        }

        public String getRegexp() { return regexp; }
        /**
         * matches() needs the whole name to match: "Acc" does not take "Account", but "account"
         * does, since case is ignored.
         */
        public boolean isMatch(String table) { return pattern.matcher(table).matches(); }
        public void setPredicate(String predicate) { this.predicate = predicate; }
        public String getPredicate() { return predicate; }
        public boolean isIncludeReferencedTables() { return includeReferenced; }
        public boolean isPartialSelected() { return partialSelected; }
        public void setPartialSelect(boolean partialSelected) { this.partialSelected = partialSelected; }
    }

    /**
     * Rules are checked in insertion order, so an earlier include rule hides later ones in
     * findRuleOfTable.
     */
    private List<TableRule> includedRules = new ArrayList<TableRule>();
    private List<TableRule> excludedRules = new ArrayList<TableRule>();

    public void includeTable(TableRule rule)
    {
        includedRules.add(rule);
    }

    public void excludeTable(TableRule rule)
    {
        excludedRules.add(rule);
    }

    public List<TableRule> getIncludedTableRules()
    {
        // Returns the live list, not a copy.
        return includedRules;
    }

    public boolean isTableIncluded(String table)
    {
        // Exclude rules are not consulted: a table can be both included and excluded, and the
        // caller decides which wins.
        return null != findRuleOfTable(table);
    }

    public boolean isTableExcluded(String table)
    {
        for (TableRule rule : excludedRules)
        {
            if (rule.isMatch(table))
                return true;
        }
        return false;
    }

    // The first include rule that takes the table, or null
    public TableRule findRuleOfTable(String table)
    {
        for (TableRule rule : includedRules)
        {
            if (rule.isMatch(table))
                return rule;
        }
        return null;
    }
}
