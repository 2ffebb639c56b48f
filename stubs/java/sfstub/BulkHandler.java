// Part of the Salesforce replacement used because Salesforce cannot be had here: the Bulk API (jobs, CSV and zip batches, queries).
package sfstub;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;
import com.sforce.async.*;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.FieldType;
import com.sforce.soap.partner.IField;
import com.sforce.ws.bind.XMLizable;
import com.sforce.ws.parser.XmlInputStream;
import com.sforce.ws.parser.XmlOutputStream;
import com.sforce.ws.util.Base64;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.xml.namespace.QName;

class BulkHandler implements HttpHandler {
	private static final String PREFIX = "/services/async/39.0/";

	private static class Job {
		JobInfo info;
		List<Batch> batches = new ArrayList<Batch>();
	}

	private static class Batch {
		BatchInfo info = new BatchInfo();
		String resultId;
		byte[] result;
	}

	private final Org org;
	private final Map<String, Job> jobs = new HashMap<String, Job>();
	private int counter;

	BulkHandler(Org org) {
		this.org = org;
	}

	public synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String session = ex.getRequestHeaders().getFirst("X-SFDC-Session");
			if (session == null || org.userOfSession(session) == null)
				throw new AsyncApiException("Invalid session id", AsyncExceptionCode.InvalidSessionId);
			String path = ex.getRequestURI().getPath();
			// Only paths under the 39.0 prefix are served; a URL naming any other API version gets
			// InvalidUrl, while Salesforce serves the Bulk API at many versions.
			String[] p = path.startsWith(PREFIX) ? path.substring(PREFIX.length()).split("/") : new String[0];
			if (p.length == 0 || !p[0].equals("job"))
				throw new AsyncApiException("Unknown URL " + path, AsyncExceptionCode.InvalidUrl);
			boolean post = ex.getRequestMethod().equals("POST");
			byte[] body = post ? readBody(ex) : null;
			if (p.length == 1 && post) {
				sendXml(ex, 201, BulkConnection.JOB_QNAME, createJob(readJob(body), session));
				return;
			}
			Job job = p.length > 1 ? jobs.get(p[1]) : null;
			if (job == null)
				throw new AsyncApiException("Unable to find job " + (p.length > 1 ? p[1] : ""), AsyncExceptionCode.InvalidJob);
			if (p.length == 2) {
				JobStateEnum state = post ? readJob(body).getState() : null;
				if (state != null)
					job.info.setState(state);
				sendXml(ex, 200, BulkConnection.JOB_QNAME, job.info);
			} else if (p.length == 3 && p[2].equals("batch") && post) {
				sendXml(ex, 201, BulkConnection.BATCH_QNAME, addBatch(job, body));
			} else if (p.length == 3 && p[2].equals("batch")) {
				BatchInfoList list = new BatchInfoList();
				BatchInfo[] infos = new BatchInfo[job.batches.size()];
				for (int n = 0; n < infos.length; n++)
					infos[n] = job.batches.get(n).info;
				list.setBatchInfo(infos);
				sendXml(ex, 200, BulkConnection.BATCH_LIST_QNAME, list);
			} else if (p.length > 3 && p[2].equals("batch")) {
				Batch batch = null;
				for (Batch b : job.batches)
					if (b.info.getId().equals(p[3]))
						batch = b;
				if (batch == null || p.length > 6 || (p.length > 4 && !p[4].equals("result")))
					throw new AsyncApiException("Unable to find batch " + p[3], AsyncExceptionCode.InvalidBatch);
				if (p.length == 4)
					sendXml(ex, 200, BulkConnection.BATCH_QNAME, batch.info);
				else if (batch.result == null)
					throw new AsyncApiException("Batch " + p[3] + " has no results: " + batch.info.getStateMessage(), AsyncExceptionCode.InvalidBatch);
				else if (batch.resultId != null && p.length == 5) {
					QueryResultList list = new QueryResultList();
					list.setResult(new String[] { batch.resultId });
					sendXml(ex, 200, new QName(BulkConnection.NAMESPACE, "result-list"), list);
				} else if (batch.resultId == null ? p.length == 5 : p[5].equals(batch.resultId))
					send(ex, 200, "text/csv; charset=UTF-8", batch.result);
				else
					throw new AsyncApiException("Unable to find result " + p[5], AsyncExceptionCode.InvalidBatch);
			} else {
				throw new AsyncApiException("Unknown URL " + path, AsyncExceptionCode.InvalidUrl);
			}
		} catch (AsyncApiException e) {
			sendXml(ex, 400, BulkConnection.ERROR_QNAME, e);
		} catch (Exception e) {
			AsyncApiException error = new AsyncApiException(e.toString(), AsyncExceptionCode.InvalidXml);
			sendXml(ex, 400, BulkConnection.ERROR_QNAME, error);
		}
	}

	private JobInfo createJob(JobInfo info, String session) throws AsyncApiException {
		if (info.getOperation() == null || info.getObject() == null || org.describe(info.getObject()) == null)
			throw new AsyncApiException("Unable to find object: " + info.getObject(), AsyncExceptionCode.InvalidJob);
		info.setId(newId("750"));
		info.setObject(org.describe(info.getObject()).getName());
		info.setState(JobStateEnum.Open);
		info.setCreatedById(org.userOfSession(session));
		info.setCreatedDate(now());
		info.setSystemModstamp(now());
		info.setApiVersion(39.0);
		if (info.getContentType() == null)
			info.setContentType(ContentType.CSV);
		Job job = new Job();
		job.info = info;
		jobs.put(info.getId(), job);
		return info;
	}

	private BatchInfo addBatch(Job job, byte[] body) throws AsyncApiException, IOException {
		if (job.info.getState() != JobStateEnum.Open)
			throw new AsyncApiException("Job " + job.info.getId() + " is not open", AsyncExceptionCode.InvalidJobState);
		Batch batch = new Batch();
		batch.info.setId(newId("751"));
		batch.info.setJobId(job.info.getId());
		batch.info.setCreatedDate(now());
		try {
			if (job.info.getOperation() == OperationEnum.query)
				query(batch, new String(body, "UTF-8").trim());
			else
				load(job.info, batch, body);
			// The batch runs in full inside the request that adds it, so the reply already says
			// Completed or Failed; on Salesforce a new batch starts as Queued and its state is
			// polled until it has been processed.
			batch.info.setState(BatchStateEnum.Completed);
		} catch (IllegalArgumentException e) {
			batch.info.setState(BatchStateEnum.Failed);
			batch.info.setStateMessage(e.getMessage());
		}
		batch.info.setSystemModstamp(now());
		job.batches.add(batch);
		JobInfo j = job.info;
		j.setNumberBatchesTotal(j.getNumberBatchesTotal() + 1);
		if (batch.info.getState() == BatchStateEnum.Completed)
			j.setNumberBatchesCompleted(j.getNumberBatchesCompleted() + 1);
		else
			j.setNumberBatchesFailed(j.getNumberBatchesFailed() + 1);
		j.setNumberRecordsProcessed(j.getNumberRecordsProcessed() + batch.info.getNumberRecordsProcessed());
		j.setNumberRecordsFailed(j.getNumberRecordsFailed() + batch.info.getNumberRecordsFailed());
		j.setSystemModstamp(now());
		return batch.info;
	}

	// A query batch: the rows as one CSV result, header = the SELECT fields; base64 fields are refused like the real service does.
	private void query(Batch batch, String soql) throws IOException {
		Org.Rows rows;
		try {
			rows = org.query(soql);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("InvalidBatch : Failed to process query: " + e.getMessage());
		}
		DescribeSObjectResult d = org.describe(rows.object);
		for (IField f : d.getFields()) {
			for (String name : rows.fields) {
				if (f.getType() == FieldType.base64 && f.getName().equalsIgnoreCase(name))
					throw new IllegalArgumentException("InvalidBatch : Failed to process query: FUNCTIONALITY_NOT_ENABLED: Selecting base64 fields is not supported in Bulk Query");
			}
		}
		StringWriter text = new StringWriter();
		CSVWriter out = new CSVWriter(text);
		out.writeNext(rows.fields.toArray(new String[0]));
		for (String[] row : rows.rows)
			out.writeNext(row);
		out.close();
		batch.result = text.toString().getBytes("UTF-8");
		// One result id holds the whole query result; Salesforce may split a large bulk query
		// result into several result files.
		batch.resultId = newId("752");
		batch.info.setNumberRecordsProcessed(rows.rows.size());
	}

	// An insert, update or upsert batch: each CSV row is written on its own; a row that fails is reported in the result.
	private void load(JobInfo job, Batch batch, byte[] body) throws IOException {
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		if (job.getContentType() == ContentType.ZIP_CSV) {
			ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body));
			for (ZipEntry e; (e = zip.getNextEntry()) != null;)
				files.put(e.getName(), readAll(zip));
			body = files.get("request.txt");
			if (body == null)
				throw new IllegalArgumentException("InvalidBatch : request.txt is missing in the zip file");
		}
		CSVReader in = new CSVReader(new InputStreamReader(new ByteArrayInputStream(body), "UTF-8"));
		String[] header = in.readNext();
		if (header == null)
			throw new IllegalArgumentException("InvalidBatch : The batch has no header row");
		StringWriter text = new StringWriter();
		CSVWriter out = new CSVWriter(text);
		out.writeNext(new String[] { "Id", "Success", "Created", "Error" });
		int processed = 0, failed = 0;
		for (String[] row; (row = in.readNext()) != null; processed++) {
			Map<String, String> values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			for (int n = 0; n < header.length && n < row.length; n++) {
				String cell = row[n];
				if (cell.startsWith("#") && files.containsKey(cell.substring(1)))
					values.put(header[n], new String(Base64.encode(files.get(cell.substring(1))), "US-ASCII"));
				else if (cell.equals("#N/A"))
					values.put(header[n], null);
				else if (!cell.isEmpty())
					values.put(header[n], cell);
			}
			try {
				String id = values.get("Id");
				boolean created = id == null;
				// Only insert, update and upsert are loaded; a delete or hardDelete job fails
				// every row with FEATURE_NOT_ENABLED here, while Salesforce runs those operations.
				if (job.getOperation() == OperationEnum.update)
					id = org.update(job.getObject(), values);
				else if (job.getOperation() == OperationEnum.insert && !created)
					throw new IllegalArgumentException("INVALID_FIELD_FOR_INSERT_UPDATE: cannot specify Id in an insert call");
				else if (job.getOperation() == OperationEnum.insert || job.getOperation() == OperationEnum.upsert)
					id = org.upsert(job.getObject(), values);
				else
					throw new IllegalArgumentException("FEATURE_NOT_ENABLED: operation " + job.getOperation() + " is not supported");
				out.writeNext(new String[] { id, "true", String.valueOf(created), "" });
			} catch (IllegalArgumentException e) {
				out.writeNext(new String[] { "", "false", "false", e.getMessage() });
				failed++;
			}
		}
		out.close();
		batch.result = text.toString().getBytes("UTF-8");
		batch.info.setNumberRecordsProcessed(processed);
		batch.info.setNumberRecordsFailed(failed);
	}

	private static JobInfo readJob(byte[] body) throws Exception {
		XmlInputStream in = new XmlInputStream();
		in.setInput(new ByteArrayInputStream(body), "UTF-8");
		JobInfo info = new JobInfo();
		info.load(in, BulkConnection.typeMapper);
		return info;
	}

	private static byte[] readBody(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding")))
			in = new GZIPInputStream(in);
		return readAll(in);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			bytes.write(buf, 0, n);
		return bytes.toByteArray();
	}

	private static void sendXml(HttpExchange ex, int status, QName name, XMLizable value) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		XmlOutputStream out = new AsyncXmlOutputStream(bytes, false);
		value.write(name, out, BulkConnection.typeMapper);
		out.endDocument();
		out.close();
		send(ex, status, "application/xml; charset=UTF-8", bytes.toByteArray());
	}

	private static void send(HttpExchange ex, int status, String contentType, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, data.length);
		ex.getResponseBody().write(data);
		ex.close();
	}

	private String newId(String prefix) {
		return prefix + String.format("%015d", ++counter);
	}

	private static Calendar now() {
		return Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	}
}
