// Part of the Salesforce replacement (stubs/), used because Salesforce cannot be had here: the organisation, schema and records in memory, loaded from a plain seed file.
package sfstub;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.FieldType;

public final class Org
{
    public static class Rows
    {
        public String object;
        public List<String> fields;
        public List<String[]> rows;
    }

    private static final class Obj
    {
        DescribeSObjectResult d;
        Map<String, Map<String, String>> recs = new LinkedHashMap<String, Map<String, String>>();
    }

    // the standard fields of a custom object, in describe order; AUDIT = the ones that the seed line "audit" adds
    private static final String[] STANDARD = {
        "Id id",
        "OwnerId reference referenceTo=User relationshipName=Owner nillable=false defaultedOnCreate",
        "IsDeleted _boolean createable=false updateable=false",
        "Name string length=80 nameField nillable=false idLookup",
        "CreatedDate datetime createable=false updateable=false nillable=false defaultedOnCreate",
        "CreatedById reference referenceTo=User relationshipName=CreatedBy createable=false updateable=false nillable=false defaultedOnCreate",
        "LastModifiedDate datetime createable=false updateable=false nillable=false defaultedOnCreate",
        "LastModifiedById reference referenceTo=User relationshipName=LastModifiedBy createable=false updateable=false nillable=false defaultedOnCreate",
        "SystemModstamp datetime createable=false updateable=false nillable=false defaultedOnCreate" };
    private static final int[] AUDIT = { 2, 4, 5, 6, 7, 8 };
    private static final Pattern TOKEN = Pattern.compile("([^\\s=]+)(?:=(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(\\S*)))?");
    static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS'Z'");

    private final Map<String, Obj> objects = new LinkedHashMap<String, Obj>();
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    private String orgId;
    private String orgName = "";
    private String firstUser;
    private long counter;
    private long lastNow;
    private boolean seeding;

    public static Org load(File seed) throws IOException
    {
        Org org = new Org();
        org.orgId = org.newId("00D");
        Map<String, String> alias = new HashMap<String, String>();
        DescribeSObjectResult pending = null;
        List<Field> fields = new ArrayList<Field>();
        List<String> lines = Files.readAllLines(seed.toPath(), StandardCharsets.UTF_8);
        lines.add("end");
        for (int n = 1; n <= lines.size(); n++) {
            List<String[]> t = tokens(lines.get(n - 1).trim());
            String kind = t.isEmpty() || t.get(0)[0].startsWith("#") ? "" : t.get(0)[0];
            try {
                if (pending != null && !kind.isEmpty() && !kind.equals("field") && !kind.equals("audit")) {
                    pending.setFields(fields.toArray(new Field[0]));
                    org.defineObject(pending);
                    pending = null;
                    fields.clear();
                }
                if (kind.equals("org")) {
                    org.orgName = t.get(1)[1];
                } else if (kind.equals("object")) {
                    pending = new DescribeSObjectResult();
                    String name = t.get(1)[0];
                    pending.setName(name);
                    pending.setLabel(name);
                    pending.setCustom(name.endsWith("__c"));
                    for (String s : new String[] { "queryable", "createable", "updateable", "deletable", "retrieveable", "replicateable" })
                        set(pending, s, "true");
                    for (String[] a : t.subList(2, t.size()))
                        set(pending, a[0], a[1]);
                    // The plural label is always the label plus "s" and overwrites any labelPlural
                    // given on the seed line, whereas Salesforce keeps a separately defined plural
                    // label.
                    pending.setLabelPlural(pending.getLabel() + "s");
                } else if (kind.equals("field")) {
                    fields.add(field(t.subList(1, t.size())));
                } else if (kind.equals("audit")) {
                    for (int i : AUDIT)
                        fields.add(field(tokens(STANDARD[i])));
                } else if (kind.equals("record")) {
                    Map<String, String> values = new LinkedHashMap<String, String>();
                    String as = null, password = null;
                    for (String[] a : t.subList(2, t.size())) {
                        if (a[1] == null && a[0].startsWith("@"))
                            as = a[0];
                        else if (a[0].equals("password") || a[0].equals("token"))
                            password = password == null ? a[1] : password + a[1];
                        else if (a[1] != null && a[1].startsWith("@") && alias.containsKey(a[1]))
                            values.put(a[0], alias.get(a[1]));
                        else
                            values.put(a[0], a[1]);
                    }
                    org.seeding = true;
                    String id = org.upsert(t.get(1)[0], values);
                    org.seeding = false;
                    if (as != null)
                        alias.put(as, id);
                    if (password != null)
                        org.passwords.put(id, password);
                } else if (!kind.isEmpty() && !kind.equals("end")) {
                    throw new IllegalArgumentException("unknown line kind " + kind);
                }
            } catch (RuntimeException e) {
                throw new IOException(seed + " line " + n + ": " + e.getMessage(), e);
            }
        }
        return org;
    }

    // words of a seed line: {key, value}, value null for a bare word; "quoted values" may hold spaces and \" \\ escapes
    private static List<String[]> tokens(String line)
    {
        List<String[]> list = new ArrayList<String[]>();
        Matcher m = TOKEN.matcher(line);
        while (m.find())
            list.add(new String[] { m.group(1), m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3) });
        return list;
    }

    // a field from "Name type attribute=value ... flag ..." with the defaults of its type
    private static Field field(List<String[]> t)
    {
        Field f = new Field();
        String name = t.get(0)[0];
        FieldType type = null;
        for (FieldType ft : FieldType.values())
            if (ft.name().equals(t.get(1)[0]) || ft.toString().equals(t.get(1)[0]))
                type = ft;
        if (type == null)
            throw new IllegalArgumentException("unknown field type " + t.get(1)[0]);
        f.setName(name);
        f.setLabel(name);
        f.setType(type);
        f.setCustom(name.endsWith("__c"));
        f.setNillable(type != FieldType.id && type != FieldType._boolean);
        f.setDefaultedOnCreate(type == FieldType.id || type == FieldType._boolean);
        f.setCreateable(type != FieldType.id && type != FieldType.address && type != FieldType.location);
        f.setUpdateable(f.isCreateable());
        f.setIdLookup(type == FieldType.id);
        // Every field reports filterable here, whatever its type, whereas Salesforce reports long
        // text area fields as not filterable.
        f.setFilterable(true);
        if (type == FieldType.id || type == FieldType.reference)
            f.setLength(18);
        for (String[] a : t.subList(2, t.size()))
            set(f, a[0], a[1]);
        if (f.getByteLength() == 0)
            f.setByteLength(f.getLength() * (type == FieldType.id || type == FieldType.reference ? 1 : 3));
        return f;
    }

    // sets a describe attribute by its Salesforce name; a bare word means true
    private static void set(Object target, String key, String value)
    {
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equalsIgnoreCase("set" + key) || m.getParameterTypes().length != 1)
                continue;
            Class<?> p = m.getParameterTypes()[0];
            try {
                m.invoke(target, p == boolean.class ? Boolean.valueOf(value == null || Boolean.parseBoolean(value))
                        : p == int.class ? Integer.valueOf(value) : p == String[].class ? value.split(",") : value);
                return;
            } catch (Exception e) {
                throw new IllegalArgumentException("bad value for " + key + ": " + value);
            }
        }
        throw new IllegalArgumentException("unknown attribute " + key);
    }

    static IllegalArgumentException error(String code, String text)
    {
        return new IllegalArgumentException(code + ": " + text);
    }

    static Instant instant(String v)
    {
        if (v.length() == 10)
            return LocalDate.parse(v).atStartOfDay(ZoneOffset.UTC).toInstant();
        if (v.endsWith("Z") || v.lastIndexOf('+') > 0 || v.lastIndexOf('-') > 10)
            return OffsetDateTime.parse(v).toInstant();
        return LocalDateTime.parse(v).toInstant(ZoneOffset.UTC);
    }

    /**
     * Ids are the three-character prefix plus a zero-padded fifteen-digit counter, so none carries
     * the three-letter case checksum that ends Salesforce's 18-character ids.
     */
    private String newId(String prefix)
    {
        return String.format("%s%015d", prefix, ++counter);
    }

    private Obj obj(String name)
    {
        Obj o = objects.get(name.toLowerCase());
        if (o == null)
            throw error("INVALID_TYPE", "sObject type '" + name + "' is not supported.");
        return o;
    }

    /**
     * Only an 18-character id can match here, so a 15-character id gives null, whereas Salesforce
     * accepts ids of either length.
     */
    private Obj objOfId(String id)
    {
        for (Obj o : objects.values())
            if (id != null && id.length() == 18 && id.startsWith(o.d.getKeyPrefix()) && o.recs.containsKey(id))
                return o;
        return null;
    }

    static Field field(DescribeSObjectResult d, String name)
    {
        for (Field f : d.getFields())
            if (f.getName().equalsIgnoreCase(name))
                return f;
        throw error("INVALID_FIELD", "No such column '" + name + "' on entity '" + d.getName() + "'");
    }

    public synchronized List<DescribeSObjectResult> describeAll()
    {
        List<DescribeSObjectResult> list = new ArrayList<DescribeSObjectResult>();
        for (Obj o : objects.values())
            list.add(o.d);
        return list;
    }

    public synchronized DescribeSObjectResult describe(String name)
    {
        Obj o = objects.get(name.toLowerCase());
        return o == null ? null : o.d;
    }

    public synchronized void defineObject(DescribeSObjectResult d)
    {
        Obj old = objects.get(d.getName().toLowerCase());
        if (d.getName().endsWith("__c")) {
            List<Field> list = new ArrayList<Field>();
            for (String spec : STANDARD) {
                Field s = field(tokens(spec));
                for (Field f : d.getFields())
                    if (f.getName().equalsIgnoreCase(s.getName()))
                        s = f;
                list.add(s);
            }
            for (Field f : d.getFields())
                if (!list.contains(f))
                    list.add(f);
            d.setFields(list.toArray(new Field[0]));
        }
        if (old != null)
            d.setKeyPrefix(old.d.getKeyPrefix());
        for (int i = 0; d.getKeyPrefix() == null; i++) {
            boolean used = false;
            for (Obj o : objects.values())
                used |= String.format("a%02d", i).equals(o.d.getKeyPrefix());
            if (!used)
                d.setKeyPrefix(String.format("a%02d", i));
        }
        Obj o = new Obj();
        o.d = d;
        if (old != null) {
            for (Map.Entry<String, Map<String, String>> e : old.recs.entrySet()) {
                Map<String, String> rec = new LinkedHashMap<String, String>();
                for (Field f : d.getFields())
                    rec.put(f.getName(), e.getValue().get(f.getName()));
                o.recs.put(e.getKey(), rec);
            }
        }
        objects.put(d.getName().toLowerCase(), o);
    }

    public synchronized void removeObject(String name)
    {
        objects.remove(name.toLowerCase());
    }

    public synchronized Rows query(String soql)
    {
        Soql q = new Soql(soql);
        Obj o = obj(q.from);
        return q.run(o.d, o.recs.values());
    }

    public synchronized String upsert(String object, Map<String, String> values)
    {
        Obj o = obj(object);
        String id = null;
        for (Map.Entry<String, String> e : values.entrySet())
            if (e.getKey().equalsIgnoreCase("Id") && e.getValue() != null && e.getValue().length() > 0)
                id = e.getValue();
        boolean insert = id == null;
        Map<String, String> rec;
        if (insert) {
            if (!o.d.isCreateable() && !seeding)
                throw error("INVALID_TYPE", "entity type " + o.d.getName() + " does not support create");
            rec = new LinkedHashMap<String, String>();
            for (Field f : o.d.getFields())
                rec.put(f.getName(), f.getType() == FieldType._boolean ? "false" : null);
            id = newId(o.d.getKeyPrefix());
            rec.put("Id", id);
        } else {
            if (!o.recs.containsKey(id))
                throw error("INVALID_ID_FIELD", "invalid record id " + id + " for " + o.d.getName());
            if (!o.d.isUpdateable())
                throw error("INVALID_TYPE", "entity type " + o.d.getName() + " does not support update");
            rec = new LinkedHashMap<String, String>(o.recs.get(id));
        }
        Set<String> given = new HashSet<String>();
        for (Map.Entry<String, String> e : values.entrySet()) {
            Field f = field(o.d, e.getKey());
            if (e.getValue() != null && e.getValue().length() > 0)
                given.add(f.getName());
            if (f.getType() == FieldType.id)
                continue;
            if (!seeding && !(insert ? f.isCreateable() : f.isUpdateable()))
                throw error("INVALID_FIELD_FOR_INSERT_UPDATE", "Unable to create/update fields: " + f.getName());
            String v = value(f, e.getValue());
            Obj target = v != null && f.getType() == FieldType.reference ? objOfId(v) : null;
            if (v != null && f.getType() == FieldType.reference && (target == null || !Arrays.asList(f.getReferenceTo()).contains(target.d.getName())))
                throw error("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id " + v + " for " + f.getName());
            rec.put(f.getName(), v);
        }
        String now = now();
        // The audit and owner fields take the first User ever inserted, not the user of the
        // calling session as Salesforce does; while no User exists they stay null, except on a
        // User insert, which points them at the new record itself.
        String user = firstUser != null ? firstUser : o.d.getName().equals("User") ? id : null;
        if (firstUser == null && o.d.getName().equals("User"))
            firstUser = id;
        for (String[] a : new String[][] { { "CreatedDate", now }, { "CreatedById", user }, { "OwnerId", user },
                { "LastModifiedDate", now }, { "LastModifiedById", user }, { "SystemModstamp", now } })
            if (rec.containsKey(a[0]) && (insert || a[0].startsWith("L") || a[0].startsWith("S")) && !given.contains(a[0]))
                rec.put(a[0], a[1]);
        if (rec.containsKey("BodyLength") && rec.containsKey("Body"))
            rec.put("BodyLength", rec.get("Body") == null ? null : String.valueOf(Base64.getMimeDecoder().decode(rec.get("Body")).length));
        for (Field f : o.d.getFields())
            if (!f.isNillable() && f.isCreateable() && !f.isDefaultedOnCreate() && rec.get(f.getName()) == null)
                throw error("REQUIRED_FIELD_MISSING", "Required fields are missing: [" + f.getName() + "]");
        o.recs.put(id, rec);
        return id;
    }

    public synchronized String update(String object, Map<String, String> values)
    {
        for (Map.Entry<String, String> e : values.entrySet())
            if (e.getKey().equalsIgnoreCase("Id") && e.getValue() != null && e.getValue().length() > 0)
                return upsert(object, values);
        throw error("MISSING_ARGUMENT", "Id not specified in an update call");
    }

    // a value in the form that Salesforce answers with; "" is null
    private static String value(Field f, String v)
    {
        if (v == null || v.isEmpty())
            return null;
        try {
            switch (f.getType()) {
            case _boolean:
                if (!v.matches("(?i)true|false|1|0"))
                    throw new IllegalArgumentException();
                return String.valueOf(v.equalsIgnoreCase("true") || v.equals("1"));
            case _int:
                return new BigDecimal(v).setScale(0, RoundingMode.HALF_UP).toPlainString();
            case _double:
            case currency:
            case percent:
                return new BigDecimal(v).stripTrailingZeros().toPlainString();
            case date:
                return v.length() > 10 ? instant(v).toString().substring(0, 10) : LocalDate.parse(v).toString();
            case datetime:
                return DATETIME.format(instant(v));
            case time:
                return TIME.format(LocalTime.parse(v.endsWith("Z") ? v.substring(0, v.length() - 1) : v));
            case base64:
                Base64.getMimeDecoder().decode(v);
                return v.replaceAll("\\s", "");
            default:
                break;
            }
        } catch (RuntimeException e) {
            throw error("INVALID_TYPE_ON_FIELD_IN_RECORD", f.getName() + ": value not of required type: " + v);
        }
        if (f.getLength() > 0 && v.length() > f.getLength())
            throw error("STRING_TOO_LONG", f.getName() + ": data value too large (max length=" + f.getLength() + ")");
        return v;
    }

    public synchronized void delete(String id)
    {
        Obj o = objOfId(id);
        if (o == null)
            throw error("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id " + id);
        if (!o.d.isDeletable())
            throw error("INVALID_TYPE", "entity type " + o.d.getName() + " does not support delete");
        // The record leaves memory at once, so IsDeleted never turns true and nothing can be
        // undeleted, unlike Salesforce, which moves deleted records to the Recycle Bin.
        o.recs.remove(id);
        // lookups to the record are cleared; records that must have it (a field not nillable) go with it
        for (Obj other : objects.values())
            for (Map<String, String> rec : new ArrayList<Map<String, String>>(other.recs.values()))
                for (Field f : other.d.getFields())
                    if (f.getType() == FieldType.reference && id.equals(rec.get(f.getName())) && other.recs.containsKey(rec.get("Id"))) {
                        if (f.isNillable())
                            rec.put(f.getName(), null);
                        else
                            delete(rec.get("Id"));
                    }
    }

    public synchronized Map<String, String> record(String id)
    {
        Obj o = objOfId(id);
        return o == null ? null : new LinkedHashMap<String, String>(o.recs.get(id));
    }

    public synchronized String login(String username, String passwordWithToken)
    {
        Obj users = objects.get("user");
        for (Map<String, String> rec : users == null ? new ArrayList<Map<String, String>>() : users.recs.values())
            if (username.equalsIgnoreCase(rec.get("Username")) && !"false".equals(rec.get("IsActive"))
                    && passwordWithToken.equals(passwords.get(rec.get("Id"))))
                return rec.get("Id");
        return null;
    }

    public synchronized String newSession(String userId)
    {
        String s = orgId + "!" + UUID.randomUUID().toString().replace("-", "");
        sessions.put(s, userId);
        return s;
    }

    /**
     * A session stays valid for the life of this object because none is ever removed, unlike
     * Salesforce, which ends sessions on logout or after the org's timeout.
     */
    public synchronized String userOfSession(String sessionId)
    {
        return sessionId == null ? null : sessions.get(sessionId);
    }

    public synchronized String orgId()
    {
        return orgId;
    }

    public synchronized String orgName()
    {
        return orgName;
    }

    public synchronized String now()
    {
        lastNow = Math.max(System.currentTimeMillis(), lastNow + 1);
        return DATETIME.format(Instant.ofEpochMilli(lastNow));
    }
}
