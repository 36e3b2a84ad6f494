/*
 * Fetches either a file's metadata or one chunk of its content from the web service in the
 * background, using a single parameter object. The isDocumentContentInformationNeeded flag chooses
 * between GetFileInformation_v2 and GetFileWithIdChunk_v2. Both replies are parsed as XML into a
 * WorkstepControllerResult, and the fields read from it go into a fresh
 * GetFileWithIdChunk_v3_ReturnType. Server failures and the caught exception types are turned into
 * WebServiceResult codes on that same object. It is stamped with the task id and given to the
 * listener's handleGetFileWithIdChunkAsyncTaskResult.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.enums.BaseResult;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.exceptions.NoInternetException;
import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import exceptions.NtlmAuthenticationException;
import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.IOException;
import java.util.concurrent.Executor;

import org.jdom2.Element;
import org.kobjects.base64.Base64;
import org.repackage.xmlpull.v1.XmlPullParserException;

public class ConfigChangeAwareGetFileWithIdChunkAsyncTask extends ConfigChangeAwareAsyncTask<Void, Void, GenericWebServiceAsyncTaskReturnType>
{
    /**
     * Outcome of the latest doInBackground run; onPostFinished delivers it, and clones share it.
     */
    public GetFileWithIdChunk_v3_ReturnType mGetFileWithIdChunkResult;
    /**
     * Supplies the web service, file id, chunk range and transaction information for the request.
     */
    public GetFileWithIdChunk_v3_Parameters mGetFileWithIdChunkParameters = null;

    public ConfigChangeAwareGetFileWithIdChunkAsyncTask(GetFileWithIdChunk_v3_Parameters getFileWithIdChunkParameters, ConfigChangeAwareAsyncTaskListener listener)
    {
        super(listener);
        mGetFileWithIdChunkParameters = getFileWithIdChunkParameters;
    }

    @Override
    public ConfigChangeAwareGetFileWithIdChunkAsyncTask clone()
    {
        // The clone shares the same parameter and result objects; mTaskID is copied explicitly
        // after cloneBaseMembers.
        ConfigChangeAwareGetFileWithIdChunkAsyncTask clone = new ConfigChangeAwareGetFileWithIdChunkAsyncTask(mGetFileWithIdChunkParameters, mListener);
        cloneBaseMembers(clone);
        clone.mGetFileWithIdChunkParameters = mGetFileWithIdChunkParameters;
        clone.mTaskID = mTaskID;

        clone.mGetFileWithIdChunkResult = mGetFileWithIdChunkResult;

        return clone;
    }

    @SuppressLint("NewApi")
	@Override
    public void start(Executor executor)
    {
        executeOnExecutor(executor);
    }

    /**
     * The declared return type narrows the class's result type to
     * GetFileWithIdChunk_v3_ReturnType, and that object is what onPostExecute receives.
     */
    @Override
    protected GetFileWithIdChunk_v3_ReturnType doInBackground(Void... params)
    {
        SIGNificantLog.d("ConfigChangeAwareGetFileWithIdChunkAsyncTask, doInBackground");

        // Without a listener or parameters no request is made; the result carries only
        // WebService_Unknown_Error and the task id.
        if (mListener == null || mGetFileWithIdChunkParameters == null)
        {
            mGetFileWithIdChunkResult = new GetFileWithIdChunk_v3_ReturnType(WebServiceResult.WebService_Unknown_Error);
            mGetFileWithIdChunkResult.setTaskID(mTaskID);

            return mGetFileWithIdChunkResult;
        }

        // A fresh result object per run; the catch blocks below write their exception into it.
        mGetFileWithIdChunkResult = new GetFileWithIdChunk_v3_ReturnType();

        WebServiceResult webserviceResult;

        try
        {
            // Starts as the success code and is replaced by an error code if the server reports
            // failure or an exception is caught.
            webserviceResult = WebServiceResult.FileWithIdChunk_v3;

            // When content information is needed, only the file's metadata is fetched, and no
            // chunk bytes are returned.
            if (mGetFileWithIdChunkParameters.isDocumentContentInformationNeeded())
            {
                // call GetFileInformation_v2
                WorkstepControllerResult wscr = WorkstepControllerResult.FromXmlString(mGetFileWithIdChunkParameters.getWebService().GetFileInformation_v2(mGetFileWithIdChunkParameters.getFileId(),
                        mGetFileWithIdChunkParameters.getTransactionInformationXMLString()));

                // On an ok reply the FileInformation element yields document id, source file name
                // and size, with the size parsed as a long.
                if (wscr.mBaseResult == BaseResult.ok)
                {
                    Element fileInformation = wscr.mOkInfo.getChild("FileInformation");

                    String documentId = fileInformation.getChildTextTrim("DocumentId");
                    String sourceFileName = fileInformation.getChildTextTrim("SourceFileName");
                    long fileSize = Long.parseLong(fileInformation.getChildTextTrim("FileSize"));

                    SIGNificantLog.d("ConfigChangeAwareGetFileWithIdChunkAsyncTask, doInBackground, GetFileInformation_v2, SourceFileName: " + sourceFileName + ", DocumentId: " + documentId
                            + ", FileSize: " + fileSize);

                    mGetFileWithIdChunkResult.setDocumentId(documentId);
                    mGetFileWithIdChunkResult.setSourceFileName(sourceFileName);
                    mGetFileWithIdChunkResult.setFileSize(fileSize);
                }
                else
                {
                    // On failure the file fields stay unset; only the server's error id and
                    // message are logged.
                    SIGNificantLog.d("ConfigChangeAwareGetFileWithIdChunkAsyncTask, doInBackground, GetFileInformation_v2, errorId: " + wscr.mErrorInfo.mErrorID + ", Message: "
                            + wscr.mErrorInfo.mErrorMessage);
                    webserviceResult = WebServiceResult.FileWithIdChunk_v3_Error;
                }
            }
            else
            {
                // call GetFileWithIdChunk_v2
                WorkstepControllerResult wscr = WorkstepControllerResult.FromXmlString(mGetFileWithIdChunkParameters.getWebService().GetFileWithIdChunk_v2(
                        mGetFileWithIdChunkParameters.getFileId(),
                        mGetFileWithIdChunkParameters.getStartIdx(),
                        mGetFileWithIdChunkParameters.getLength(),
                        mGetFileWithIdChunkParameters.getTransactionInformationXMLString()));

                // An ok reply carries a FileChunkContainer: the start index is parsed as a long,
                // the length as an int, and the content is decoded from Base64 text to bytes, so
                // four characters such as "QUJD" become the three bytes of "ABC".
                if (wscr.mBaseResult == BaseResult.ok)
                {
                    Element fileDataContainer = wscr.mOkInfo.getChild("FileChunkContainer");

                    mGetFileWithIdChunkResult.setDocumentId(fileDataContainer.getChildTextTrim("DocumentId"));
                    mGetFileWithIdChunkResult.setSourceFileName(fileDataContainer.getChildTextTrim("SourceFileName"));
                    mGetFileWithIdChunkResult.setChunkStartIndex(Long.parseLong(fileDataContainer.getChildTextTrim("ChunkStartIndex")));
                    mGetFileWithIdChunkResult.setChunkLength(Integer.parseInt(fileDataContainer.getChildTextTrim("ChunkLength")));
                    mGetFileWithIdChunkResult.setSourceFileContent(Base64.decode(fileDataContainer.getChildTextTrim("SourceFileContent")));
                }
                else
                {
                    // A failed reply leaves the chunk fields unset and only logs the server's
                    // error message.
                    SIGNificantLog.d("ConfigChangeAwareGetFileWithIdChunkAsyncTask, doInBackground, wscr.mBaseResult == BaseResult.failed, ErrorMessage: " + wscr.mErrorInfo.mErrorMessage);
                    webserviceResult = WebServiceResult.FileWithIdChunk_v3_Error;
                }
            }
        }
        catch (OutOfMemoryException e)
        {
            // Each caught exception type maps to its own WebServiceResult, and the exception is
            // stored on the result so the listener can inspect it.
            webserviceResult = WebServiceResult.OutOfMemoryError;
            mGetFileWithIdChunkResult.setException(e);
        }
        catch (IOException e)
        {
            webserviceResult = WebServiceResult.Network_Generic_Error;
            mGetFileWithIdChunkResult.setException(e);
        }
        catch (WebServiceSoapFaultException | XmlPullParserException e)
        {
            // SOAP faults and XML parse errors in the reply share WebService_Generic_Error.
            webserviceResult = WebServiceResult.WebService_Generic_Error;
            mGetFileWithIdChunkResult.setException(e);
        }
        catch (WebServiceWrongResultException e)
        {
            webserviceResult = WebServiceResult.WebService_Wrong_Result_Error;
            mGetFileWithIdChunkResult.setException(e);
        }
        catch (NtlmAuthenticationException e)
        {
            webserviceResult = WebServiceResult.ServerAuthentication_Error;
            mGetFileWithIdChunkResult.setException(e);
        }
        catch (NoInternetException e)
        {
            webserviceResult = WebServiceResult.NoInternetConnection;
            mGetFileWithIdChunkResult.setException(e);
        }

        // The result code and task id are written last, so they cover the success path and every
        // caught exception alike.
        mGetFileWithIdChunkResult.setResult(webserviceResult);
        mGetFileWithIdChunkResult.setTaskID(mTaskID);

        return mGetFileWithIdChunkResult;
    }

    @Override
    protected void onPostExecute(GenericWebServiceAsyncTaskReturnType result)
    {
        if (mListener == null)
        {
            SIGNificantLog.d("ConfigChangeAwareGetFileWithIdChunkAsyncTask, onPostExecute() for task " + mTaskID + " skipped -- no mActivity, Status: " + getStatus());
            return;
        }

        // The value passed here is the same object as mGetFileWithIdChunkResult.
        mListener.handleGetFileWithIdChunkAsyncTaskResult(result);
    }

    @Override
    public void onPostFinished()
    {
        if (mListener == null)
        {
            SIGNificantLog.d("ConfigChangeAwareGetFileWithIdChunkAsyncTask, onPostFinished() for task " + mTaskID + " skipped -- no mActivity, Status: " + getStatus());
            return;
        }

        // Delivers the stored result, which is null if neither this task nor the task it was
        // cloned from has run doInBackground.
        mListener.handleGetFileWithIdChunkAsyncTaskResult(mGetFileWithIdChunkResult);
    }

    @Override
    public WebService getWebService()
    {
        // Requires mGetFileWithIdChunkParameters to be set, since the web service is held there.
        return mGetFileWithIdChunkParameters.getWebService();
    }
}
