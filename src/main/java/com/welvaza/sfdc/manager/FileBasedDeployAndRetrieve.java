// Retrieves and deploys CustomObject metadata as zip bytes through the Metadata API.
package com.welvaza.sfdc.manager;

import com.sforce.soap.metadata.AsyncResult;
import com.sforce.soap.metadata.DeployMessage;
import com.sforce.soap.metadata.DeployOptions;
import com.sforce.soap.metadata.DeployResult;
import com.sforce.soap.metadata.MetadataConnection;
import com.sforce.soap.metadata.Package;
import com.sforce.soap.metadata.PackageTypeMembers;
import com.sforce.soap.metadata.RetrieveMessage;
import com.sforce.soap.metadata.RetrieveRequest;
import com.sforce.soap.metadata.RetrieveResult;
import com.sforce.soap.metadata.RetrieveStatus;
import com.sforce.ws.ConnectionException;
import java.util.List;
import user.CONSTANTS;
import user.CustomException;
import user.debug;

public class FileBasedDeployAndRetrieve
{
    /**
     * Poll cap in milliseconds: 100, 200, ... 3200, then 5000 from then on.
     */
    private static final long MAX_POLL_WAIT = 5000;

    private MetadataConnection connection;
    /**
     * Set only by deploy, and reset at the start of each call.
     */
    private String errorMessage;

    /**
     * Must be called before retrieve or deploy, since both use the connection directly.
     */
    public void setConnection(MetadataConnection connection)
    {
        this.connection = connection;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public byte[] retrieve(List<String> customObjectNames) throws ConnectionException, InterruptedException, CustomException
    {
        PackageTypeMembers type = new PackageTypeMembers();
        type.setName("CustomObject");
        // All names become members of a single CustomObject type in one package.
        type.setMembers(customObjectNames.toArray(new String[0]));
        Package unpackaged = new Package();
        unpackaged.setTypes(new PackageTypeMembers[] { type });
        unpackaged.setVersion(CONSTANTS.API_VERSION);

        RetrieveRequest request = new RetrieveRequest();
        // API_VERSION must be a numeric string, such as "NN.0", for parseDouble.
        request.setApiVersion(Double.parseDouble(CONSTANTS.API_VERSION));
        // A single package at the zip root, which matches the singlePackage option in deploy.
        request.setSinglePackage(true);
        request.setUnpackaged(unpackaged);

        AsyncResult async = connection.retrieve(request);
        RetrieveResult result;
        long wait = 100;
        while(true)
        {
            // Passing true asks the server to include the zip in the result once it is done.
            result = connection.checkRetrieveStatus(async.getId(), true);
            if(result.isDone())
                break;
            Thread.sleep(wait);
            wait = Math.min(wait * 2, MAX_POLL_WAIT);
        }
        // A finished retrieve that did not succeed raises with the server's code and message.
        if(result.getStatus() != RetrieveStatus.Succeeded)
            throw new CustomException("Retrieve of the schema failed: " + result.getErrorStatusCode() + ": " + result.getErrorMessage());
        // Problems with single files are only traced and do not fail the retrieve.
        if(null != result.getMessages())
        {
            for(RetrieveMessage message: result.getMessages())
                debug.trace("Retrieve: " + message.getFileName() + ": " + message.getProblem());
        }
        return result.getZipFile();
    }

    public boolean deploy(byte[] zip) throws ConnectionException, InterruptedException, CustomException
    {
        errorMessage = null;
        // Returns false without calling the server when the zip is null or empty.
        if(null == zip || 0 == zip.length)
        {
            errorMessage = "No schema is kept in the database.";
            return false;
        }

        DeployOptions options = new DeployOptions();
        options.setSinglePackage(true);
        // With rollback on error, a failure on any component leaves nothing deployed.
        options.setRollbackOnError(true);

        AsyncResult async = connection.deploy(zip, options);
        DeployResult result;
        long wait = 100;
        while(true)
        {
            // Passing true requests the details, which carry the component failures read below.
            result = connection.checkDeployStatus(async.getId(), true);
            if(result.isDone())
                break;
            Thread.sleep(wait);
            wait = Math.min(wait * 2, MAX_POLL_WAIT);
        }
        if(result.isSuccess())
            return true;

        // Component failures are joined one per line as "file: problem". When there are none, the
        // overall error message is used instead.
        StringBuilder message = new StringBuilder();
        if(null != result.getDetails() && null != result.getDetails().getComponentFailures())
        {
            for(DeployMessage failure: result.getDetails().getComponentFailures())
            {
                if(0 != message.length())
                    message.append("\n");
                message.append(failure.getFileName()).append(": ").append(failure.getProblem());
            }
        }
        if(0 == message.length())
            message.append(result.getErrorMessage());
        errorMessage = message.toString();
        debug.trace("Deploy failed: " + errorMessage);
        return false;
    }
}
