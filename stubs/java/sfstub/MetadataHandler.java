// Part of the Salesforce replacement used because Salesforce cannot be had here: the Metadata API (list, retrieve and deploy CustomObjects).
package sfstub;

import com.sforce.soap.metadata.*;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.FieldType;
import com.sforce.soap.partner.IField;
import com.sforce.soap.partner.IPicklistEntry;
import com.sforce.soap.partner.PicklistEntry;
import com.sforce.soap.partner.SoapType;
import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.parser.XmlOutputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

class MetadataHandler implements HttpHandler {
	private static final String NS = "http://soap.sforce.com/2006/04/metadata";
	// the metadata field types: name, partner type, soap type, length (-1: from the file)
	private static final Object[][] TYPES = { { "Text", FieldType.string, SoapType.string, -1 },
		{ "TextArea", FieldType.textarea, SoapType.string, 255 }, { "LongTextArea", FieldType.textarea, SoapType.string, -1 },
		{ "Email", FieldType.email, SoapType.string, 80 }, { "Phone", FieldType.phone, SoapType.string, 40 },
		{ "Url", FieldType.url, SoapType.string, 255 }, { "Picklist", FieldType.picklist, SoapType.string, 255 },
		{ "Number", FieldType._double, SoapType._double, 0 }, { "Currency", FieldType.currency, SoapType._double, 0 },
		{ "Percent", FieldType.percent, SoapType._double, 0 }, { "Checkbox", FieldType._boolean, SoapType._boolean, 0 },
		{ "Date", FieldType.date, SoapType.date, 0 }, { "DateTime", FieldType.datetime, SoapType.dateTime, 0 },
		{ "Time", FieldType.time, SoapType.time, 0 }, { "Lookup", FieldType.reference, SoapType.ID, 18 },
		{ "Location", FieldType.location, SoapType.location, 0 } };
	private static final Pattern OBJECT_FILE = Pattern.compile("(?:.*/)?objects/([^/]+)\\.object");

	private final Org org;
	private final TypeMapper mapper = new TypeMapper();
	private final Map<String, RetrieveResult> retrieves = new HashMap<String, RetrieveResult>();
	private final Map<String, DeployResult> deploys = new HashMap<String, DeployResult>();
	private int counter;

	MetadataHandler(Org org) {
		this.org = org;
	}

	public synchronized void handle(HttpExchange ex) throws IOException {
		Soap.Request req = Soap.read(ex.getRequestBody());
		String user = req.sessionId == null ? null : org.userOfSession(req.sessionId);
		if (user == null) {
			fault(ex, "INVALID_SESSION_ID", "Invalid Session ID found in SessionHeader: Illegal Session");
			return;
		}
		try {
			if ("listMetadata".equals(req.operation)) {
				ListMetadata_element call = new ListMetadata_element();
				call.load(req.in, mapper);
				List<FileProperties> list = new ArrayList<FileProperties>();
				for (ListMetadataQuery query : call.getQueries()) {
					// Only CustomObject queries get entries here; a query for any other metadata
					// type adds nothing, where Salesforce would list those components too.
					if ("CustomObject".equals(query.getType())) {
						for (DescribeSObjectResult d : org.describeAll())
							list.add(properties(d, "objects/" + d.getName() + ".object", user));
					}
				}
				ListMetadataResponse_element response = new ListMetadataResponse_element();
				response.setResult(list.toArray(new FileProperties[0]));
				Soap.reply(ex, NS, "listMetadataResponse", response);
			} else if ("retrieve".equals(req.operation)) {
				Retrieve_element call = new Retrieve_element();
				call.load(req.in, mapper);
				RetrieveResult result = retrieve(call.getRetrieveRequest(), user);
				retrieves.put(result.getId(), result);
				RetrieveResponse_element response = new RetrieveResponse_element();
				// retrieve, and deploy below, do all their work before replying, so the
				// AsyncResult is already done and Completed; Salesforce usually answers with a
				// result that is not done yet and is polled until it finishes.
				response.setResult(asyncResult(result.getId()));
				Soap.reply(ex, NS, "retrieveResponse", response);
			} else if ("checkRetrieveStatus".equals(req.operation)) {
				CheckRetrieveStatus_element call = new CheckRetrieveStatus_element();
				call.load(req.in, mapper);
				RetrieveResult result = retrieves.get(call.getAsyncProcessId());
				if (result == null)
					throw new IllegalArgumentException("INVALID_ID_FIELD: invalid id " + call.getAsyncProcessId());
				byte[] zip = result.getZipFile();
				if (!call.isIncludeZip())
					result.setZipFile(null);
				CheckRetrieveStatusResponse_element response = new CheckRetrieveStatusResponse_element();
				response.setResult(result);
				Soap.reply(ex, NS, "checkRetrieveStatusResponse", response);
				result.setZipFile(zip);
			} else if ("deploy".equals(req.operation)) {
				Deploy_element call = new Deploy_element();
				call.load(req.in, mapper);
				// Only the zip is read: the deploy options, checkOnly among them, are ignored and
				// the objects are always defined, whereas Salesforce with checkOnly only validates
				// the package.
				DeployResult result = deploy(call.getZipFile(), user);
				deploys.put(result.getId(), result);
				DeployResponse_element response = new DeployResponse_element();
				response.setResult(asyncResult(result.getId()));
				Soap.reply(ex, NS, "deployResponse", response);
			} else if ("checkDeployStatus".equals(req.operation)) {
				CheckDeployStatus_element call = new CheckDeployStatus_element();
				call.load(req.in, mapper);
				DeployResult result = deploys.get(call.getAsyncProcessId());
				if (result == null)
					throw new IllegalArgumentException("INVALID_ID_FIELD: invalid id " + call.getAsyncProcessId());
				DeployDetails details = result.getDetails();
				if (!call.isIncludeDetails())
					result.setDetails(null);
				CheckDeployStatusResponse_element response = new CheckDeployStatusResponse_element();
				response.setResult(result);
				Soap.reply(ex, NS, "checkDeployStatusResponse", response);
				result.setDetails(details);
			} else {
				throw new IllegalArgumentException("INVALID_OPERATION: operation " + req.operation + " is not supported");
			}
		} catch (IllegalArgumentException e) {
			String[] error = e.getMessage().split(": ", 2);
			fault(ex, error[0], error.length > 1 ? error[1] : error[0]);
		} catch (Exception e) {
			fault(ex, "UNKNOWN_EXCEPTION", e.toString());
		}
	}

	// A fault without detail, as the metadata client has no fault classes: it throws a SoapFaultException "CODE: message".
	private static void fault(HttpExchange ex, String code, String message) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		XmlOutputStream out = new XmlOutputStream(bytes, false);
		out.setPrefix("soapenv", Soap.ENV);
		out.setPrefix("sf", NS);
		out.startDocument();
		out.writeStartTag(Soap.ENV, "Envelope");
		out.writeStartTag(Soap.ENV, "Body");
		out.writeStartTag(Soap.ENV, "Fault");
		out.writeStringElement("", "faultcode", "sf:" + code);
		out.writeStringElement("", "faultstring", code + ": " + message);
		out.writeEndTag(Soap.ENV, "Fault");
		out.writeEndTag(Soap.ENV, "Body");
		out.writeEndTag(Soap.ENV, "Envelope");
		out.endDocument();
		out.close();
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(500, bytes.size());
		ex.getResponseBody().write(bytes.toByteArray());
		ex.close();
	}

	// A zip with package.xml and objects/X.object for each requested CustomObject that the org has.
	private RetrieveResult retrieve(RetrieveRequest request, String user) throws Exception {
		String root = request.isSinglePackage() ? "" : "unpackaged/";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		List<FileProperties> files = new ArrayList<FileProperties>();
		List<RetrieveMessage> messages = new ArrayList<RetrieveMessage>();
		Document pkg = newDocument("Package");
		Element types = add(pkg.getDocumentElement(), "types", null);
		for (PackageTypeMembers type : request.getUnpackaged() == null ? new PackageTypeMembers[0] : request.getUnpackaged().getTypes()) {
			// Only CustomObject members of the unpackaged manifest are retrieved; other types,
			// specificFiles and packageNames are ignored without a message, unlike Salesforce,
			// which retrieves them.
			for (String member : "CustomObject".equals(type.getName()) ? type.getMembers() : new String[0]) {
				DescribeSObjectResult d = org.describe(member);
				if (d == null) {
					RetrieveMessage message = new RetrieveMessage();
					message.setFileName(root + "package.xml");
					message.setProblem("Entity of type 'CustomObject' named '" + member + "' cannot be found");
					messages.add(message);
					continue;
				}
				String fileName = root + "objects/" + d.getName() + ".object";
				zip.putNextEntry(new ZipEntry(fileName));
				zip.write(toBytes(objectDocument(d)));
				files.add(properties(d, fileName, user));
				add(types, "members", d.getName());
			}
		}
		add(types, "name", "CustomObject");
		add(pkg.getDocumentElement(), "version", "39.0");
		zip.putNextEntry(new ZipEntry(root + "package.xml"));
		zip.write(toBytes(pkg));
		zip.close();
		files.add(properties(null, root + "package.xml", user));

		RetrieveResult result = new RetrieveResult();
		result.setId(newId("09S"));
		result.setDone(true);
		result.setStatus(RetrieveStatus.Succeeded);
		result.setSuccess(true);
		result.setZipFile(bytes.toByteArray());
		result.setFileProperties(files.toArray(new FileProperties[0]));
		result.setMessages(messages.toArray(new RetrieveMessage[0]));
		return result;
	}

	// The CustomObject metadata of an object: its custom fields, and for a custom object its label, name field and settings.
	private static Document objectDocument(DescribeSObjectResult d) throws Exception {
		Document doc = newDocument("CustomObject");
		Element root = doc.getDocumentElement();
		boolean custom = d.getName().endsWith("__c");
		if (custom)
			add(root, "deploymentStatus", "Deployed");
		String nameLabel = null;
		for (IField f : d.getFields()) {
			if (f.getName().equals("Name"))
				nameLabel = f.getLabel();
			String type = metadataType(f);
			if (!f.getName().endsWith("__c") || type == null)
				continue;
			Element e = add(root, "fields", null);
			add(e, "fullName", f.getName());
			if (type.equals("Checkbox"))
				add(e, "defaultValue", "false");
			if (type.equals("Location"))
				add(e, "displayLocationInDecimal", String.valueOf(f.isDisplayLocationInDecimal()));
			add(e, "label", f.getLabel());
			if (type.equals("Text") || type.equals("LongTextArea"))
				add(e, "length", String.valueOf(f.getLength()));
			if (type.equals("Number") || type.equals("Currency") || type.equals("Percent"))
				add(e, "precision", String.valueOf(f.getPrecision()));
			if (type.equals("Lookup")) {
				add(e, "referenceTo", f.getReferenceTo()[0]);
				add(e, "relationshipName", f.getRelationshipName());
			}
			// required is always false here and sharingModel always ReadWrite, whatever the
			// field's nillability or the object's sharing; Salesforce reports the real settings.
			add(e, "required", "false");
			if (type.equals("Number") || type.equals("Currency") || type.equals("Percent") || type.equals("Location"))
				add(e, "scale", String.valueOf(f.getScale()));
			add(e, "type", type);
			if (type.equals("Picklist")) {
				Element values = add(add(e, "valueSet", null), "valueSetDefinition", null);
				for (IPicklistEntry p : f.getPicklistValues()) {
					Element value = add(values, "value", null);
					add(value, "fullName", p.getValue());
					add(value, "default", String.valueOf(p.isDefaultValue()));
					add(value, "label", p.getLabel() == null ? p.getValue() : p.getLabel());
				}
			}
			if (type.equals("LongTextArea"))
				add(e, "visibleLines", "3");
		}
		if (custom) {
			add(root, "label", d.getLabel());
			Element name = add(root, "nameField", null);
			add(name, "label", nameLabel == null ? d.getLabel() + " Name" : nameLabel);
			add(name, "type", "Text");
			add(root, "pluralLabel", d.getLabelPlural());
			add(root, "sharingModel", "ReadWrite");
		}
		return doc;
	}

	private static String metadataType(IField f) {
		if (f.getType() == FieldType.textarea && f.getLength() > 255)
			return "LongTextArea";
		for (Object[] t : TYPES)
			if (t[1] == f.getType() || (f.getType() == FieldType._int && t[0].equals("Number")))
				return (String) t[0];
		return null;
	}

	// Each objects/X__c.object of the zip defines or replaces that custom object; nothing is changed when a file fails.
	private DeployResult deploy(byte[] zipFile, String user) {
		List<DeployMessage> failures = new ArrayList<DeployMessage>();
		List<DeployMessage> successes = new ArrayList<DeployMessage>();
		List<DescribeSObjectResult> objects = new ArrayList<DescribeSObjectResult>();
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		try {
			ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipFile));
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				for (int n; (n = zip.read(buf)) > 0;)
					bytes.write(buf, 0, n);
				files.put(entry.getName(), bytes.toByteArray());
			}
		} catch (IOException e) {
			failures.add(message("package.xml", "package.xml", "Package", "The zip file cannot be read: " + e.getMessage()));
		}
		if (failures.isEmpty() && !files.containsKey("package.xml") && !files.containsKey("unpackaged/package.xml"))
			failures.add(message("package.xml", "package.xml", "Package", "No package.xml found"));
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			Matcher m = OBJECT_FILE.matcher(file.getKey());
			if (!m.matches())
				continue;
			try {
				DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				builder.setErrorHandler(new DefaultHandler());
				Element root = builder.parse(new ByteArrayInputStream(file.getValue())).getDocumentElement();
				if (!root.getNodeName().equals("CustomObject"))
					throw new IllegalArgumentException("The root element is " + root.getNodeName() + ", not CustomObject");
				// Only custom objects are applied: a file for a standard object such as Account
				// counts as deployed but changes nothing, and files outside objects/ are skipped
				// without a message, while Salesforce would deploy the fields and other components
				// they hold.
				if (m.group(1).endsWith("__c"))
					objects.add(describe(m.group(1), root));
				successes.add(message(m.group(1), file.getKey(), "CustomObject", null));
			} catch (Exception e) {
				failures.add(message(m.group(1), file.getKey(), "CustomObject", e.getMessage()));
			}
		}
		for (int n = 0; failures.isEmpty() && n < objects.size(); n++) {
			try {
				org.defineObject(objects.get(n));
			} catch (IllegalArgumentException e) {
				failures.add(message(objects.get(n).getName(), "objects/" + objects.get(n).getName() + ".object", "CustomObject", e.getMessage()));
			}
		}

		DeployResult result = new DeployResult();
		result.setId(newId("0Af"));
		result.setDone(true);
		result.setSuccess(failures.isEmpty());
		result.setStatus(failures.isEmpty() ? DeployStatus.Succeeded : DeployStatus.Failed);
		result.setCreatedBy(user);
		result.setCreatedByName(user);
		result.setCreatedDate(now());
		result.setCompletedDate(now());
		result.setRollbackOnError(true);
		result.setNumberComponentsTotal(successes.size() + failures.size());
		result.setNumberComponentsDeployed(failures.isEmpty() ? successes.size() : 0);
		result.setNumberComponentErrors(failures.size());
		DeployDetails details = new DeployDetails();
		details.setComponentFailures(failures.toArray(new DeployMessage[0]));
		details.setComponentSuccesses(failures.isEmpty() ? successes.toArray(new DeployMessage[0]) : new DeployMessage[0]);
		result.setDetails(details);
		return result;
	}

	// The schema of a custom object from its metadata file: its Name field and the fields of the file (Org adds the other standard fields).
	private static DescribeSObjectResult describe(String name, Element root) {
		Map<String, String> values = texts(root);
		String label = values.containsKey("label") ? values.get("label") : name;
		Field nameField = newField("Name", label + " Name", FieldType.string, SoapType.string, 80);
		nameField.setNameField(true);
		nameField.setIdLookup(true);
		nameField.setCreateable(true);
		nameField.setUpdateable(true);
		List<Field> fields = new ArrayList<Field>();
		fields.add(nameField);
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeName().equals("nameField") && texts((Element) n).containsKey("label"))
				nameField.setLabel(texts((Element) n).get("label"));
			if (n.getNodeName().equals("fields"))
				fields.add(field((Element) n));
		}
		DescribeSObjectResult d = new DescribeSObjectResult();
		d.setName(name);
		d.setLabel(label);
		d.setLabelPlural(values.containsKey("pluralLabel") ? values.get("pluralLabel") : label);
		d.setCustom(true);
		d.setCreateable(true);
		d.setUpdateable(true);
		d.setDeletable(true);
		d.setQueryable(true);
		d.setRetrieveable(true);
		d.setReplicateable(true);
		d.setFields(fields.toArray(new Field[0]));
		return d;
	}

	private static Field newField(String name, String label, FieldType type, SoapType soapType, int length) {
		Field f = new Field();
		f.setName(name);
		f.setLabel(label);
		f.setType(type);
		f.setSoapType(soapType);
		f.setLength(length);
		f.setByteLength(type == FieldType.id || type == FieldType.reference ? length : length * 3);
		f.setFilterable(true);
		f.setSortable(true);
		return f;
	}

	// A <fields> element as a partner field.
	private static Field field(Element e) {
		Map<String, String> v = texts(e);
		String name = v.get("fullName"), type = v.get("type");
		Object[] t = null;
		for (Object[] row : TYPES)
			if (row[0].equals(type))
				t = row;
		if (name == null || t == null)
			throw new IllegalArgumentException("Field " + name + ": the type " + type + " is not supported");
		Field f = newField(name, v.containsKey("label") ? v.get("label") : name, (FieldType) t[1], (SoapType) t[2], (Integer) t[3] < 0 ? number(v, "length") : (Integer) t[3]);
		f.setCustom(true);
		f.setCreateable(true);
		f.setUpdateable(true);
		f.setNillable(!"true".equals(v.get("required")) && !type.equals("Checkbox"));
		f.setDefaultedOnCreate(type.equals("Checkbox"));
		f.setPrecision(number(v, "precision"));
		f.setScale(number(v, "scale"));
		if (type.equals("LongTextArea")) {
			f.setExtraTypeInfo("plaintextarea");
		} else if (type.equals("Lookup")) {
			f.setReferenceTo(new String[] { v.get("referenceTo") });
			f.setRelationshipName(v.get("relationshipName"));
		} else if (type.equals("Picklist")) {
			List<PicklistEntry> entries = new ArrayList<PicklistEntry>();
			NodeList values = e.getElementsByTagName("value");
			for (int n = 0; n < values.getLength(); n++) {
				Map<String, String> p = texts((Element) values.item(n));
				PicklistEntry entry = new PicklistEntry();
				entry.setActive(true);
				entry.setValue(p.get("fullName"));
				entry.setLabel(p.containsKey("label") ? p.get("label") : p.get("fullName"));
				entry.setDefaultValue("true".equals(p.get("default")));
				entries.add(entry);
			}
			f.setPicklistValues(entries.toArray(new PicklistEntry[0]));
		} else if (type.equals("Location")) {
			f.setCreateable(false);
			f.setUpdateable(false);
			f.setDisplayLocationInDecimal("true".equals(v.get("displayLocationInDecimal")));
		}
		return f;
	}

	private static int number(Map<String, String> values, String name) {
		return values.containsKey(name) ? Integer.parseInt(values.get(name)) : 0;
	}

	// The text of the child elements that hold only text.
	private static Map<String, String> texts(Element e) {
		Map<String, String> map = new HashMap<String, String>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getElementsByTagName("*").getLength() == 0)
				map.put(n.getNodeName(), n.getTextContent().trim());
		}
		return map;
	}

	private static Document newDocument(String rootName) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		doc.appendChild(doc.createElementNS(NS, rootName));
		return doc;
	}

	private static Element add(Element parent, String name, String text) {
		Element e = parent.getOwnerDocument().createElementNS(NS, name);
		if (text != null)
			e.setTextContent(text);
		parent.appendChild(e);
		return e;
	}

	private static byte[] toBytes(Document doc) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes("UTF-8"));
		t.transform(new DOMSource(doc), new StreamResult(bytes));
		return bytes.toByteArray();
	}

	// The file properties of an object's metadata file, or of package.xml when d is null.
	private static FileProperties properties(DescribeSObjectResult d, String fileName, String user) {
		FileProperties p = new FileProperties();
		p.setFullName(d == null ? "package.xml" : d.getName());
		p.setFileName(fileName);
		p.setType(d == null ? "Package" : "CustomObject");
		p.setId(d == null ? "" : "01I000000000000" + d.getKeyPrefix());
		p.setCreatedById(user);
		p.setCreatedByName(user);
		p.setCreatedDate(now());
		p.setLastModifiedById(user);
		p.setLastModifiedByName(user);
		p.setLastModifiedDate(now());
		if (d != null && d.isCustom())
			p.setManageableState(ManageableState.unmanaged);
		return p;
	}

	private static DeployMessage message(String fullName, String fileName, String type, String problem) {
		DeployMessage m = new DeployMessage();
		m.setFullName(fullName);
		m.setFileName(fileName);
		m.setComponentType(type);
		m.setCreatedDate(now());
		m.setSuccess(problem == null);
		m.setChanged(problem == null);
		if (problem != null) {
			m.setProblem(problem);
			m.setProblemType(DeployProblemType.Error);
		}
		return m;
	}

	private static AsyncResult asyncResult(String id) {
		AsyncResult r = new AsyncResult();
		r.setId(id);
		r.setDone(true);
		r.setState(AsyncRequestState.Completed);
		return r;
	}

	private String newId(String prefix) {
		return prefix + String.format("%015d", ++counter);
	}

	private static Calendar now() {
		return Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	}
}
