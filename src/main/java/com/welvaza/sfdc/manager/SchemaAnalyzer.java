package com.welvaza.sfdc.manager;

import com.welvaza.sfdc.partner.Session;
import com.sforce.soap.partner.DescribeGlobalSObjectResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.FieldType;
import com.sforce.ws.ConnectionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import user.CustomException;

// The organisation's objects as described over the partner API, with the tables that their lookups point to.
public class SchemaAnalyzer
{
    private Session session;
    /**
     * Null until the first exists call. It then holds the upper-cased names from one
     * describeGlobal and is never refreshed.
     */
    private Set<String> objectNames = null;
    /**
     * Keyed by upper-cased name, so "account" and "Account" give the same Table instance.
     */
    private Map<String, Table> tables = new HashMap<String, Table>();

    public SchemaAnalyzer(Session session)
    {
        this.session = session;
    }

    public static boolean isCompoundField(Field f)
    {
        // Address and location fields are compound fields.
        return f.getType() == FieldType.address || f.getType() == FieldType.location;
    }

    public Table getTable(String name) throws ConnectionException, CustomException
    {
        Table table = tables.get(name.toUpperCase());
        if (null == table)
        {
            // An unknown name fails here, before any describeSObject call.
            if (!exists(name))
                throw new CustomException("Salesforce object " + name + " was not found");
            table = new Table(session.getBinding().describeSObject(name));
            tables.put(name.toUpperCase(), table);
        }
        return table;
    }

    private boolean exists(String name) throws ConnectionException
    {
        if (null == objectNames)
        {
            objectNames = new HashSet<String>();
            for (DescribeGlobalSObjectResult result : session.getBinding().describeGlobal().getSobjects())
                objectNames.add(result.getName().toUpperCase());
        }
        return objectNames.contains(name.toUpperCase());
    }

    public class Table
    {
        private DescribeSObjectResult describe;

        private Table(DescribeSObjectResult describe)
        {
            this.describe = describe;
        }

        public String getName() { return describe.getName(); }

        public boolean isUpdatable() { return describe.isUpdateable(); }

        public boolean isCustomTable() { return describe.isCustom(); }

        /**
         * Only reference-type fields, in describe order.
         */
        public List<Field> getFieldsWithReference()
        {
            List<Field> fields = new ArrayList<Field>();
            for (Field f : describe.getFields())
            {
                if (f.getType() == FieldType.reference)
                    fields.add(f);
            }
            return fields;
        }

        public List<Table> getTableReferences() throws ConnectionException, CustomException
        {
            List<Table> references = new ArrayList<Table>();
            for (Field f : getFieldsWithReference())
            {
                // A lookup can list several targets. Each target that exists is added once;
                // targets missing from the global list are skipped without error.
                for (String refName : f.getReferenceTo())
                {
                    if (!exists(refName))
                        continue;
                    Table refTable = getTable(refName);
                    // Table does not override equals, so this check compares instances. It works
                    // because getTable returns the cached instance for each name.
                    if (!references.contains(refTable))
                        references.add(refTable);
                }
            }
            return references;
        }

        public Table getReferenceTable(Field f) throws ConnectionException, CustomException
        {
            // Returns the first existing target only, or null when none exists.
            for (String refName : f.getReferenceTo())
            {
                if (exists(refName))
                    return getTable(refName);
            }
            return null;
        }
    }
}
