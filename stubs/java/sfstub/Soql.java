// Part of the Salesforce replacement (stubs/), used because Salesforce cannot be had here: the SOQL subset (SELECT ... FROM ... [WHERE] [ORDER BY] [LIMIT]).
package sfstub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.FieldType;

final class Soql
{
    private static final Pattern TOKEN = Pattern.compile("\\s*(?:('(?:[^'\\\\]|\\\\.)*')|(\\d{4}-\\d\\d-\\d\\d(?:T[0-9:.]+(?:Z|[+-]\\d\\d:?\\d\\d)?)?)"
            + "|(-?\\d+(?:\\.\\d+)?)|([A-Za-z_][\\w.]*)|(<=|>=|<>|!=|[=<>(),]))");
    /**
     * IN, NOT IN, INCLUDES and EXCLUDES are missing from this list, so conditions using them fault
     * as malformed here, though Salesforce SOQL accepts them.
     */
    private static final List<String> OPERATORS = Arrays.asList("=", "!=", "<>", "<", "<=", ">", ">=", "LIKE");

    // a WHERE node: AND/OR with l and r, or a comparison of field with lit
    private static final class Cond
    {
        String op, name, lit;
        Cond l, r;
        Field f;
        Comparable<Object> key;
    }

    private final List<String> toks = new ArrayList<String>();
    private int pos;
    private final List<String> select = new ArrayList<String>();
    final String from;
    private Cond where;
    private String order;
    private boolean desc;
    private int limit = -1;

    Soql(String soql)
    {
        String s = soql.trim();
        Matcher m = TOKEN.matcher(s);
        for (int at = 0; at < s.length(); at = m.end()) {
            if (!m.region(at, s.length()).lookingAt())
                throw malformed("unexpected '" + s.substring(at).trim() + "'");
            toks.add(m.group().trim());
        }
        expect("SELECT");
        do
            select.add(name());
        while (accept(","));
        expect("FROM");
        from = name();
        if (accept("WHERE"))
            where = or();
        if (accept("ORDER")) {
            expect("BY");
            // Only one ORDER BY field is read, so a comma after it faults as an unexpected token.
            // NULLS FIRST/LAST, OFFSET, GROUP BY and aggregate functions are not parsed either,
            // though Salesforce SOQL accepts all of them.
            order = name();
            desc = accept("DESC");
            if (!desc)
                accept("ASC");
        }
        if (accept("LIMIT"))
            try {
                limit = Integer.parseInt(next());
            } catch (NumberFormatException e) {
                throw malformed("LIMIT needs a number");
            }
        if (pos < toks.size())
            throw malformed("unexpected token: " + toks.get(pos));
    }

    private static IllegalArgumentException malformed(String text)
    {
        return Org.error("MALFORMED_QUERY", text);
    }

    private String next()
    {
        if (pos >= toks.size())
            throw malformed("unexpected end of query");
        return toks.get(pos++);
    }

    private boolean accept(String word)
    {
        if (pos < toks.size() && toks.get(pos).equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word)
    {
        if (!accept(word))
            throw malformed("expecting '" + word + "' at " + (pos < toks.size() ? "'" + toks.get(pos) + "'" : "end"));
    }

    private String name()
    {
        String s = next();
        if (!Character.isLetter(s.charAt(0)) && s.charAt(0) != '_')
            throw malformed("unexpected token: " + s);
        return s;
    }

    private Cond or()
    {
        Cond c = and();
        while (accept("OR"))
            c = node("OR", c, and());
        return c;
    }

    private Cond and()
    {
        Cond c = atom();
        while (accept("AND"))
            c = node("AND", c, atom());
        return c;
    }

    private static Cond node(String op, Cond l, Cond r)
    {
        Cond c = new Cond();
        c.op = op;
        c.l = l;
        c.r = r;
        return c;
    }

    private Cond atom()
    {
        if (accept("(")) {
            Cond c = or();
            expect(")");
            return c;
        }
        Cond c = new Cond();
        c.name = name();
        c.op = next().toUpperCase();
        c.lit = next();
        // A bare word as the value, such as the date literal TODAY, is rejected here unless it is
        // true, false or null, while Salesforce SOQL accepts date literals.
        if (!OPERATORS.contains(c.op) || c.lit.matches("[(),=<>!]+|[A-Za-z_].*") && !c.lit.matches("(?i)true|false|null"))
            throw malformed("bad condition near '" + c.name + " " + c.op + " " + c.lit + "'");
        if (c.lit.startsWith("'"))
            c.lit = c.lit.substring(1, c.lit.length() - 1).replaceAll("\\\\(.)", "$1");
        else if (c.lit.equalsIgnoreCase("null"))
            c.lit = null;
        return c;
    }

    // resolves the field names against d, then filters, sorts and cuts the records
    Org.Rows run(DescribeSObjectResult d, Collection<Map<String, String>> records)
    {
        final List<Field> fields = new ArrayList<Field>();
        for (String s : select)
            fields.add(Org.field(d, s));
        resolve(d, where);
        final Field by = order == null ? null : Org.field(d, order);
        List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
        for (Map<String, String> rec : records)
            if (where == null || test(where, rec))
                hits.add(rec);
        if (by != null)
            Collections.sort(hits, new Comparator<Map<String, String>>() {
                public int compare(Map<String, String> a, Map<String, String> b)
                {
                    String x = a.get(by.getName()), y = b.get(by.getName());
                    int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : key(by, x).compareTo(key(by, y));
                    return desc ? -c : c;
                }
            });
        Org.Rows rows = new Org.Rows();
        rows.object = d.getName();
        rows.fields = new ArrayList<String>();
        for (Field f : fields)
            rows.fields.add(f.getName());
        rows.rows = new ArrayList<String[]>();
        for (Map<String, String> rec : hits.subList(0, limit < 0 ? hits.size() : Math.min(limit, hits.size()))) {
            String[] row = new String[fields.size()];
            for (int i = 0; i < row.length; i++)
                row[i] = rec.get(fields.get(i).getName());
            rows.rows.add(row);
        }
        return rows;
    }

    private void resolve(DescribeSObjectResult d, Cond c)
    {
        if (c == null)
            return;
        if (c.l != null) {
            resolve(d, c.l);
            resolve(d, c.r);
            return;
        }
        c.f = Org.field(d, c.name);
        try {
            if (c.lit != null && !c.op.equals("LIKE"))
                c.key = key(c.f, c.lit);
        } catch (RuntimeException e) {
            throw malformed("value '" + c.lit + "' does not suit field " + c.f.getName() + " of type " + c.f.getType());
        }
    }

    // what values of field f are compared by: numbers, instants, booleans, or strings without case
    @SuppressWarnings("unchecked")
    private static Comparable<Object> key(Field f, String v)
    {
        FieldType t = f.getType();
        if (t == FieldType._int || t == FieldType._double || t == FieldType.currency || t == FieldType.percent)
            return (Comparable<Object>) (Comparable<?>) new BigDecimal(v);
        if (t == FieldType.datetime)
            return (Comparable<Object>) (Comparable<?>) Org.instant(v);
        if (t == FieldType._boolean && !v.matches("(?i)true|false"))
            throw new IllegalArgumentException(v);
        return (Comparable<Object>) (Comparable<?>) v.toLowerCase();
    }

    private static boolean test(Cond c, Map<String, String> rec)
    {
        if (c.op.equals("AND"))
            return test(c.l, rec) && test(c.r, rec);
        if (c.op.equals("OR"))
            return test(c.l, rec) || test(c.r, rec);
        String v = rec.get(c.f.getName());
        boolean not = c.op.equals("!=") || c.op.equals("<>");
        if (v == null || c.lit == null)
            return (v == null && c.lit == null) ? c.op.equals("=") : not;
        if (c.op.equals("LIKE"))
            return v.toLowerCase().matches(Pattern.quote(c.lit.toLowerCase()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
        int cmp = key(c.f, v).compareTo(c.key);
        return c.op.equals("=") ? cmp == 0 : not ? cmp != 0 : c.op.equals("<") ? cmp < 0 : c.op.equals("<=") ? cmp <= 0 : c.op.equals(">") ? cmp > 0 : cmp >= 0;
    }
}
