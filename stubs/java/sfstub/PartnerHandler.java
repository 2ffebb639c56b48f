// Part of the Salesforce replacement (stubs/), used because Salesforce cannot be had here: the partner SOAP API (/services/Soap/u/).
package sfstub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.namespace.QName;

import com.sforce.soap.partner.DeleteResponse_element;
import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.Delete_element;
import com.sforce.soap.partner.DescribeGlobalResponse_element;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeGlobalSObjectResult;
import com.sforce.soap.partner.DescribeSObjectResponse_element;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.DescribeSObject_element;
import com.sforce.soap.partner.DescribeSObjectsResponse_element;
import com.sforce.soap.partner.DescribeSObjects_element;
import com.sforce.soap.partner.Error;
import com.sforce.soap.partner.GetServerTimestampResponse_element;
import com.sforce.soap.partner.GetServerTimestampResult;
import com.sforce.soap.partner.GetUserInfoResponse_element;
import com.sforce.soap.partner.GetUserInfoResult;
import com.sforce.soap.partner.LoginResponse_element;
import com.sforce.soap.partner.LoginResult;
import com.sforce.soap.partner.Login_element;
import com.sforce.soap.partner.QueryMoreResponse_element;
import com.sforce.soap.partner.QueryMore_element;
import com.sforce.soap.partner.QueryResponse_element;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.Query_element;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.StatusCode;
import com.sforce.soap.partner.UpdateResponse_element;
import com.sforce.soap.partner.UpsertResponse_element;
import com.sforce.soap.partner.UpsertResult;
import com.sforce.soap.partner.fault.ExceptionCode;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.parser.XmlInputStream;
import com.sforce.ws.parser.XmlOutputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

final class PartnerHandler implements HttpHandler
{
    private static final String NS = "urn:partner.soap.sforce.com";
    private static final String FAULT = "urn:fault.partner.soap.sforce.com";

    private final Org org;
    private final Map<String, Object[]> cursors = new ConcurrentHashMap<String, Object[]>();
    private final AtomicInteger locators = new AtomicInteger();

    PartnerHandler(Org org)
    {
        this.org = org;
    }

    // a query record as the real service writes it: type, Id, then the selected fields in SELECT order, nulls as nil
    private static final class Record extends SObject
    {
        private final String type;
        private final List<String> fields;
        private final String[] values;

        Record(String type, List<String> fields, String[] values)
        {
            this.type = type;
            this.fields = fields;
            this.values = values;
        }

        @Override
        public void write(QName name, XmlOutputStream out, TypeMapper m) throws IOException
        {
            out.writeStartTag(name.getNamespaceURI(), name.getLocalPart());
            m.writeXsiType(out, Soap.SOBJECT, "sObject");
            out.writeStringElement(Soap.SOBJECT, "type", type);
            int id = fields.indexOf("Id");
            out.writeStringElement(Soap.SOBJECT, "Id", id < 0 ? null : values[id]);
            for (int i = 0; i < values.length; i++)
                out.writeStringElement(Soap.SOBJECT, fields.get(i), values[i]);
            out.writeEndTag(name.getNamespaceURI(), name.getLocalPart());
        }
    }

    public void handle(HttpExchange ex) throws IOException
    {
        try {
            Soap.Request req = Soap.read(ex.getRequestBody());
            TypeMapper m = new TypeMapper();
            String op = req.operation;
            if (op.equals("login")) {
                Login_element l = new Login_element();
                l.load(req.in, m);
                String user = org.login(l.getUsername(), l.getPassword());
                if (user == null) {
                    Soap.fault(ex, FAULT, "LoginFault", "INVALID_LOGIN", "Invalid username, password, security token; or user locked out.");
                    return;
                }
                String base = "http://localhost:" + ex.getLocalAddress().getPort() + "/services/Soap/";
                String version = ex.getRequestURI().getPath().split("/")[4];
                LoginResult r = new LoginResult();
                r.setSessionId(org.newSession(user));
                r.setUserId(user);
                r.setServerUrl(base + "u/" + version + "/" + org.orgId());
                r.setMetadataServerUrl(base + "m/" + version + "/" + org.orgId());
                r.setUserInfo(userInfo(user));
                LoginResponse_element e = new LoginResponse_element();
                e.setResult(r);
                Soap.reply(ex, NS, "loginResponse", e);
                return;
            }
            String user = org.userOfSession(req.sessionId);
            if (user == null) {
                Soap.fault(ex, FAULT, "UnexpectedErrorFault", "INVALID_SESSION_ID", "Invalid Session ID found in SessionHeader: Illegal Session");
            } else if (op.equals("describeGlobal")) {
                List<DescribeGlobalSObjectResult> list = new ArrayList<DescribeGlobalSObjectResult>();
                for (DescribeSObjectResult d : org.describeAll()) {
                    DescribeGlobalSObjectResult g = new DescribeGlobalSObjectResult();
                    g.setName(d.getName());
                    g.setLabel(d.getLabel());
                    g.setLabelPlural(d.getLabelPlural());
                    g.setKeyPrefix(d.getKeyPrefix());
                    g.setCustom(d.isCustom());
                    g.setQueryable(d.isQueryable());
                    g.setCreateable(d.isCreateable());
                    g.setUpdateable(d.isUpdateable());
                    g.setDeletable(d.isDeletable());
                    g.setRetrieveable(d.isRetrieveable());
                    g.setReplicateable(d.isReplicateable());
                    // Only these flags are copied; the others that Salesforce fills in, such as
                    // searchable, layoutable, mergeable or undeletable, keep their defaults here.
                    list.add(g);
                }
                DescribeGlobalResult r = new DescribeGlobalResult();
                r.setEncoding("UTF-8");
                r.setMaxBatchSize(200);
                r.setSobjects(list.toArray(new DescribeGlobalSObjectResult[0]));
                DescribeGlobalResponse_element e = new DescribeGlobalResponse_element();
                e.setResult(r);
                Soap.reply(ex, NS, "describeGlobalResponse", e);
            } else if (op.equals("describeSObjects")) {
                DescribeSObjects_element l = new DescribeSObjects_element();
                l.load(req.in, m);
                List<DescribeSObjectResult> list = new ArrayList<DescribeSObjectResult>();
                for (String name : l.getSObjectType())
                    list.add(describe(name));
                DescribeSObjectsResponse_element e = new DescribeSObjectsResponse_element();
                e.setResult(list.toArray(new DescribeSObjectResult[0]));
                Soap.reply(ex, NS, "describeSObjectsResponse", e);
            } else if (op.equals("describeSObject")) {
                DescribeSObject_element l = new DescribeSObject_element();
                l.load(req.in, m);
                DescribeSObjectResponse_element e = new DescribeSObjectResponse_element();
                e.setResult(describe(l.getSObjectType()));
                Soap.reply(ex, NS, "describeSObjectResponse", e);
            } else if (op.equals("query")) {
                Query_element l = new Query_element();
                l.load(req.in, m);
                // A missing or non-positive batchSize gives 500, which is also the Salesforce
                // default, but any size from 1 to 199 is used exactly as given here, whereas
                // Salesforce treats 200 as the smallest batch and 2000 as the largest.
                int batch = req.batchSize == null || req.batchSize < 1 ? 500 : req.batchSize;
                QueryResponse_element e = new QueryResponse_element();
                e.setResult(page(org.query(l.getQueryString()), 0, batch));
                Soap.reply(ex, NS, "queryResponse", e);
            } else if (op.equals("queryMore")) {
                QueryMore_element l = new QueryMore_element();
                l.load(req.in, m);
                Object[] cursor = l.getQueryLocator() == null ? null : cursors.remove(l.getQueryLocator());
                if (cursor == null)
                    throw Org.error("INVALID_QUERY_LOCATOR", "invalid query locator");
                int batch = req.batchSize == null || req.batchSize < 1 ? (Integer) cursor[2] : req.batchSize;
                QueryMoreResponse_element e = new QueryMoreResponse_element();
                e.setResult(page((Org.Rows) cursor[0], (Integer) cursor[1], batch));
                Soap.reply(ex, NS, "queryMoreResponse", e);
            } else if (op.equals("upsert") || op.equals("update")) {
                save(ex, req.in, op);
            } else if (op.equals("delete")) {
                Delete_element l = new Delete_element();
                l.load(req.in, m);
                List<DeleteResult> list = new ArrayList<DeleteResult>();
                for (String id : l.getIds()) {
                    DeleteResult r = new DeleteResult();
                    try {
                        org.delete(id);
                        r.setId(id);
                        r.setSuccess(true);
                    } catch (IllegalArgumentException x) {
                        r.setErrors(new Error[] { error(x) });
                    }
                    list.add(r);
                }
                DeleteResponse_element e = new DeleteResponse_element();
                e.setResult(list.toArray(new DeleteResult[0]));
                Soap.reply(ex, NS, "deleteResponse", e);
            } else if (op.equals("getServerTimestamp")) {
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                c.setTimeInMillis(Org.instant(org.now()).toEpochMilli());
                GetServerTimestampResult r = new GetServerTimestampResult();
                r.setTimestamp(c);
                GetServerTimestampResponse_element e = new GetServerTimestampResponse_element();
                e.setResult(r);
                Soap.reply(ex, NS, "getServerTimestampResponse", e);
            } else if (op.equals("getUserInfo")) {
                GetUserInfoResponse_element e = new GetUserInfoResponse_element();
                e.setResult(userInfo(user));
                Soap.reply(ex, NS, "getUserInfoResponse", e);
            } else {
                // Only the operations above are served; calls that Salesforce answers, such as
                // create, retrieve, queryAll or search, get an UNKNOWN_EXCEPTION fault here.
                Soap.fault(ex, FAULT, "UnexpectedErrorFault", "UNKNOWN_EXCEPTION", "the Salesforce replacement does not serve " + op);
            }
        } catch (RuntimeException x) {
            String msg = String.valueOf(x.getMessage());
            String code = msg.matches("[A-Z_]+: (?s).*") ? msg.substring(0, msg.indexOf(':')) : "UNKNOWN_EXCEPTION";
            String text = msg.substring(code.equals("UNKNOWN_EXCEPTION") ? 0 : code.length() + 2);
            try {
                ExceptionCode.valueOf(code);
            } catch (IllegalArgumentException y) {
                code = "UNKNOWN_EXCEPTION";
            }
            String type = code.equals("INVALID_LOGIN") ? "LoginFault" : code.equals("MALFORMED_QUERY") ? "MalformedQueryFault"
                    : code.equals("INVALID_FIELD") ? "InvalidFieldFault" : code.equals("INVALID_TYPE") ? "InvalidSObjectFault"
                    : code.equals("INVALID_QUERY_LOCATOR") ? "InvalidQueryLocatorFault" : "UnexpectedErrorFault";
            Soap.fault(ex, FAULT, type, code, text);
        } catch (ConnectionException x) {
            Soap.fault(ex, FAULT, "UnexpectedErrorFault", "UNKNOWN_EXCEPTION", String.valueOf(x.getMessage()));
        } finally {
            ex.close();
        }
    }

    private DescribeSObjectResult describe(String name)
    {
        DescribeSObjectResult d = org.describe(name);
        if (d == null)
            throw Org.error("INVALID_TYPE", "sObject type '" + name + "' is not supported.");
        return d;
    }

    private GetUserInfoResult userInfo(String user)
    {
        Map<String, String> u = org.record(user);
        GetUserInfoResult i = new GetUserInfoResult();
        i.setUserId(user);
        i.setUserName(u.get("Username"));
        i.setUserFullName(u.get("FirstName") == null ? u.get("LastName") : u.get("FirstName") + " " + u.get("LastName"));
        i.setUserEmail(u.get("Email"));
        i.setProfileId(u.get("ProfileId"));
        i.setOrganizationId(org.orgId());
        i.setOrganizationName(org.orgName());
        // Language, locale, time zone, user type and session length are fixed values here, whereas
        // Salesforce returns the settings of the logged-in user and org.
        i.setUserLanguage("en_US");
        i.setUserLocale("en_US");
        i.setUserTimeZone("GMT");
        i.setUserType("Standard");
        i.setSessionSecondsValid(7200);
        return i;
    }

    // one batch of rows from index from; a locator for the rest is kept until queryMore asks for it
    private QueryResult page(Org.Rows rows, int from, int batch)
    {
        int to = Math.min(rows.rows.size(), from + batch);
        SObject[] records = new SObject[to - from];
        for (int i = from; i < to; i++)
            records[i - from] = new Record(rows.object, rows.fields, rows.rows.get(i));
        QueryResult r = new QueryResult();
        r.setRecords(records);
        r.setSize(rows.rows.size());
        r.setDone(to == rows.rows.size());
        if (!r.getDone()) {
            String locator = String.format("01g%012d-%d", locators.incrementAndGet(), to);
            cursors.put(locator, new Object[] { rows, to, batch });
            r.setQueryLocator(locator);
        }
        return r;
    }

    // upsert and update, read by hand: wsc's XmlObject cannot load sObject values typed xsd:base64Binary
    private void save(HttpExchange ex, XmlInputStream in, String op) throws IOException, ConnectionException
    {
        String externalId = null;
        List<UpsertResult> upserts = new ArrayList<UpsertResult>();
        List<SaveResult> updates = new ArrayList<SaveResult>();
        in.nextTag();
        // Any number of records is accepted in one call here, as in delete, while Salesforce
        // refuses more than 200 records per call.
        while (in.nextTag() == XmlInputStream.START_TAG) {
            if (in.getName().equals("externalIDFieldName")) {
                externalId = in.nextText();
                // Upsert matches on Id only, and any other field name faults the whole call with
                // INVALID_FIELD, whereas Salesforce upserts on any field marked as an external ID.
                if (!externalId.equalsIgnoreCase("Id"))
                    throw Org.error("INVALID_FIELD", "the Salesforce replacement upserts on Id only, not on " + externalId);
                continue;
            }
            String type = "";
            Map<String, String> values = new LinkedHashMap<String, String>();
            while (in.nextTag() == XmlInputStream.START_TAG) {
                String name = in.getName();
                boolean nil = "true".equals(in.getAttributeValue(Soap.XSI, "nil"));
                String text = in.nextText();
                if (name.equals("type"))
                    type = text;
                else if (name.equals("fieldsToNull"))
                    values.put(text, null);
                else
                    values.put(name, nil ? null : text);
            }
            boolean created = true;
            for (Map.Entry<String, String> e : values.entrySet())
                if (e.getKey().equalsIgnoreCase("Id") && e.getValue() != null && e.getValue().length() > 0)
                    created = false;
            UpsertResult u = new UpsertResult();
            SaveResult s = new SaveResult();
            try {
                String id = op.equals("upsert") ? org.upsert(type, values) : org.update(type, values);
                u.setId(id);
                u.setSuccess(true);
                u.setCreated(created);
                s.setId(id);
                s.setSuccess(true);
            } catch (IllegalArgumentException x) {
                u.setErrors(new Error[] { error(x) });
                s.setErrors(new Error[] { error(x) });
            }
            upserts.add(u);
            updates.add(s);
        }
        if (op.equals("upsert")) {
            UpsertResponse_element e = new UpsertResponse_element();
            e.setResult(upserts.toArray(new UpsertResult[0]));
            Soap.reply(ex, NS, "upsertResponse", e);
        } else {
            UpdateResponse_element e = new UpdateResponse_element();
            e.setResult(updates.toArray(new SaveResult[0]));
            Soap.reply(ex, NS, "updateResponse", e);
        }
    }

    private static Error error(IllegalArgumentException x)
    {
        String msg = String.valueOf(x.getMessage());
        int colon = msg.indexOf(": ");
        StatusCode code = StatusCode.UNKNOWN_EXCEPTION;
        try {
            code = StatusCode.valueOf(msg.substring(0, Math.max(colon, 0)));
        } catch (IllegalArgumentException y) {
            colon = -2;
        }
        Error e = new Error();
        e.setStatusCode(code);
        e.setMessage(msg.substring(colon + 2));
        e.setFields(new String[0]);
        return e;
    }
}
