package com.evberel.webservice.thread;

import com.evberel.enums.WebServiceResult;

/**
 * Return value of the ConfigChangeAware*AsyncTask family: the WebServiceResult code of the call,
 * the exception that caused a failure (if any) and the id of the task that produced it.
 */
public class GenericWebServiceAsyncTaskReturnType
{
	private WebServiceResult mResult;
	private Exception mException;
	private String mTaskID;

	public GenericWebServiceAsyncTaskReturnType()
	{
	}

	public GenericWebServiceAsyncTaskReturnType(WebServiceResult result)
	{
		mResult = result;
	}

	public WebServiceResult getResult()
	{
		return mResult;
	}

	public void setResult(WebServiceResult result)
	{
		mResult = result;
	}

	public Exception getException()
	{
		return mException;
	}

	public void setException(Exception exception)
	{
		mException = exception;
	}

	public String getTaskID()
	{
		return mTaskID;
	}

	public void setTaskID(String taskID)
	{
		mTaskID = taskID;
	}
}
