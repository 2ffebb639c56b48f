// Static helpers around the Salesforce Bulk API: connection, jobs, batches, results and queries.
package com.welvaza.sfdc.manager;

import au.com.bytecode.opencsv.CSVReader;
import com.sforce.async.AsyncApiException;
import com.sforce.async.AsyncExceptionCode;
import com.sforce.async.BatchInfo;
import com.sforce.async.BatchStateEnum;
import com.sforce.async.BulkConnection;
import com.sforce.async.ConcurrencyMode;
import com.sforce.async.ContentType;
import com.sforce.async.JobInfo;
import com.sforce.async.OperationEnum;
import com.sforce.ws.ConnectorConfig;
import com.welvaza.sfdc.partner.DefaultSObjectQuery2Callback;
import com.welvaza.sfdc.partner.Session;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import user.CONSTANTS;
import user.CustomException;
import user.FileUtilities;
import user.debug;

/**
 * A typical upload calls getBulkConnection, createJob, one or more createBatch calls into a shared
 * list, closeJob, awaitCompletion, and then processResults on that same list.
 */
public class BulkOperations
{
    /**
     * The cap for the poll interval in milliseconds. The interval doubles from 100: 100, 200, ...
     * 6400, then 10000 from then on.
     */
    private static final long MAX_POLL_WAIT = 10000;

    public static BulkConnection getBulkConnection(Session session) throws AsyncApiException
    {
        ConnectorConfig config = new ConnectorConfig();
        config.setSessionId(session.getLoginResult().getSessionId());
        String soapEndpoint = session.getLoginResult().getServerUrl();
        String restEndpoint = soapEndpoint.substring(0, soapEndpoint.indexOf("Soap/")) + "async/" + CONSTANTS.API_VERSION;
        debug.trace("Bulk API endpoint: " + restEndpoint);
        config.setRestEndpoint(restEndpoint);
        config.setCompression(false);
        MetadataLoginUtil.setProxy(config);
        return new BulkConnection(config);
    }

    public static JobInfo createJob(String object, OperationEnum operation, BulkConnection connection, ContentType contentType) throws AsyncApiException
    {
        JobInfo job = new JobInfo();
        job.setObject(object);
        job.setOperation(operation);
        job.setContentType(contentType);
        // Parallel lets the server process the job's batches concurrently.
        job.setConcurrencyMode(ConcurrencyMode.Parallel);
        // Upsert matches records on their Salesforce Id field.
        if(operation == OperationEnum.upsert)
            job.setExternalIdFieldName("Id");
        job = connection.createJob(job);
        debug.trace("Bulk job created: " + job.getId() + " " + operation + " " + object);
        return job;
    }

    public static void createBatch(File csvFile, List<BatchInfo> batchInfos, BulkConnection connection, JobInfo job) throws AsyncApiException, IOException
    {
        // Each call adds exactly one batch to the caller's list. The stream is closed in finally
        // even when the upload fails.
        InputStream in = new FileInputStream(csvFile);
        try
        {
            BatchInfo batch = connection.createBatchFromStream(job, in);
            debug.trace("Bulk batch created: " + batch.getId());
            batchInfos.add(batch);
        }
        finally
        {
            in.close();
        }
    }

    public static void createBatchWithAttachements(File csvFile, File dir, List<BatchInfo> batchInfos, BulkConnection connection, JobInfo job) throws AsyncApiException, IOException
    {
        // The whole directory is zipped into a temporary file, which is deleted in the outer
        // finally after the upload, whether or not it succeeded.
        File zipFile = File.createTempFile("SFUpload", ".zip");
        try
        {
            FileUtilities.createZipFile(dir, zipFile);
            InputStream in = new FileInputStream(zipFile);
            try
            {
                BatchInfo batch = connection.createBatchFromZipStream(job, in);
                debug.trace("Bulk zip batch created: " + batch.getId());
                batchInfos.add(batch);
            }
            finally
            {
                in.close();
            }
        }
        finally
        {
            zipFile.delete();
        }
    }

    public static void closeJob(BulkConnection connection, String jobId) throws AsyncApiException
    {
        // A closed job accepts no more batches, so close it only after the last createBatch call.
        connection.closeJob(jobId);
    }

    public static void awaitCompletion(BulkConnection connection, JobInfo job, List<BatchInfo> batchInfos) throws AsyncApiException
    {
        try
        {
            waitForBatches(connection, job, batchInfos);
        }
        catch(InterruptedException e)
        {
            // The interrupt flag is restored so callers can still see it, and the exception is
            // wrapped to fit this method's throws clause.
            Thread.currentThread().interrupt();
            throw new AsyncApiException("Interrupted while waiting for the bulk job " + job.getId(), AsyncExceptionCode.Unknown);
        }
    }

    // Polls until no batch of the list is queued or in progress; the list gets the latest state of each batch.
    private static void waitForBatches(BulkConnection connection, JobInfo job, List<BatchInfo> batchInfos) throws AsyncApiException, InterruptedException
    {
        long wait = 100;
        while(true)
        {
            // Rebuilt each round from a single list call, keyed by batch id.
            Map<String, BatchInfo> states = new HashMap<String, BatchInfo>();
            for(BatchInfo info: connection.getBatchInfoList(job.getId()).getBatchInfo())
                states.put(info.getId(), info);
            boolean done = true;
            for(int n = 0; n < batchInfos.size(); n++)
            {
                BatchInfo info = states.get(batchInfos.get(n).getId());
                // A batch that the server does not list is left as it is and does not hold up
                // completion.
                if(null == info)
                    continue;
                batchInfos.set(n, info);
                // Only Queued and InProgress keep the loop waiting; every other state counts as
                // finished.
                if(info.getState() == BatchStateEnum.Queued || info.getState() == BatchStateEnum.InProgress)
                    done = false;
            }
            if(done)
                return;
            debug.trace("Waiting for bulk job " + job.getId() + " ...");
            Thread.sleep(wait);
            wait = Math.min(wait * 2, MAX_POLL_WAIT);
        }
    }

    private static void checkBatch(BatchInfo batch) throws AsyncApiException
    {
        // Any state but Completed, including Failed and NotProcessed, raises with the server's
        // state message. This is why processResults must run after the list has been refreshed by
        // awaitCompletion.
        if(batch.getState() != BatchStateEnum.Completed)
            throw new AsyncApiException("Batch " + batch.getId() + " " + batch.getState() + ": " + batch.getStateMessage(), AsyncExceptionCode.InvalidBatch);
    }

    /**
     * Results come out in batch order and then row order, one per CSV data row.
     */
    public static List<UploadResult> processResults(BulkConnection connection, JobInfo job, List<BatchInfo> batchInfos) throws AsyncApiException, IOException
    {
        List<UploadResult> results = new ArrayList<UploadResult>();
        for(BatchInfo batch: batchInfos)
        {
            checkBatch(batch);
            CSVReader reader = new CSVReader(new InputStreamReader(connection.getBatchResultStream(job.getId(), batch.getId()), "UTF-8"));
            try
            {
                reader.readNext();   // header: Id, Success, Created, Error
                String[] row;
                while(null != (row = reader.readNext()))
                {
                    // Columns are taken by position: id, success, created, error.
                    results.add(new UploadResult(row[0], Boolean.parseBoolean(row[1]), Boolean.parseBoolean(row[2]), row[3]));
                }
            }
            finally
            {
                reader.close();
            }
        }
        return results;
    }

    public static void doBulkQuery(BulkConnection connection, String object, String soql, DefaultSObjectQuery2Callback callback) throws AsyncApiException, IOException, InterruptedException, CustomException
    {
        // A query job gets one batch holding the SOQL text. The job is closed at once, and
        // waitForBatches is called directly, so an InterruptedException reaches the caller
        // unwrapped.
        JobInfo job = createJob(object, OperationEnum.query, connection, ContentType.CSV);
        List<BatchInfo> batchInfos = new ArrayList<BatchInfo>();
        batchInfos.add(connection.createBatchFromStream(job, new ByteArrayInputStream(soql.getBytes("UTF-8"))));
        closeJob(connection, job.getId());
        waitForBatches(connection, job, batchInfos);
        BatchInfo batch = batchInfos.get(0);
        checkBatch(batch);

        int rowNumber = 0;
        // One query batch can return several result sets. rowNumber starts at 0 and keeps counting
        // across all of them.
        for(String resultId: connection.getQueryResultList(job.getId(), batch.getId()).getResult())
        {
            CSVReader reader = new CSVReader(new InputStreamReader(connection.getQueryResultStream(job.getId(), batch.getId(), resultId), "UTF-8"));
            try
            {
                reader.readNext();   // header
                String[] row;
                while(!callback.isCancelled() && null != (row = reader.readNext()))
                {
                    for(int n = 0; n < row.length; n++)
                    {
                        // An empty CSV field becomes null, so the callback never sees an empty
                        // string.
                        if(row[n].isEmpty())
                            row[n] = null;
                    }
                    callback.addRow(rowNumber++, row);
                }
            }
            finally
            {
                reader.close();
            }
            // Cancelling stops reading inside the current result set and skips the rest.
            if(callback.isCancelled())
                break;
        }
        // finish runs after a normal end and after a cancel, but not when an exception is thrown.
        callback.finish();
    }

    public static List<String[]> runQuery(BulkConnection connection, String object, String soql) throws AsyncApiException, IOException, InterruptedException, CustomException
    {
        final List<String[]> rows = new ArrayList<String[]>();
        // Collects every data row, header excluded, in memory in arrival order.
        doBulkQuery(connection, object, soql, new DefaultSObjectQuery2Callback()
        {
            @Override
            public void addRow(int rowNumber, String[] data)
            {
                rows.add(data);
            }
        });
        return rows;
    }
}
