/*
 * A mutable holder whose constructors all delegate to the three-argument one; the fields they are
 * not given are set to null. callWebService checks the exception first and throws it. It uses the
 * controller result and the code only when no exception is present.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.WebServiceResult;
import com.evberel.workstepcontroller.WorkstepControllerResult;

/**
 * Return value of a workstep-controller call: the parsed WorkstepControllerResult (null when the
 * call failed before a reply was parsed), the WebServiceResult code and the exception of a
 * failure.
 */
public class GenericWorkstepControllerReturnTypeClass
{
	private WorkstepControllerResult mWorkstepControllerResult;
	private WebServiceResult mWebServiceResult;
	private Exception mException;

	public GenericWorkstepControllerReturnTypeClass(WebServiceResult webServiceResult)
	{
		// For failures known by their code alone: no reply and no exception.
		this(null, webServiceResult, null);
	}

	public GenericWorkstepControllerReturnTypeClass(WebServiceResult webServiceResult, Exception exception)
	{
		// When callWebService receives this form, it throws the exception and ignores the code.
		this(null, webServiceResult, exception);
	}

	public GenericWorkstepControllerReturnTypeClass(WorkstepControllerResult workstepControllerResult)
	{
		// Leaves the code null, so getWebServiceResult returns null unless setWebServiceResult is
		// called later.
		this(workstepControllerResult, null, null);
	}

	public GenericWorkstepControllerReturnTypeClass(WorkstepControllerResult workstepControllerResult, WebServiceResult webServiceResult)
	{
		this(workstepControllerResult, webServiceResult, null);
	}

	public GenericWorkstepControllerReturnTypeClass(WorkstepControllerResult workstepControllerResult, WebServiceResult webServiceResult, Exception exception)
	{
		mWorkstepControllerResult = workstepControllerResult;
		mWebServiceResult = webServiceResult;
		mException = exception;
	}

	public WorkstepControllerResult getWorkstepControllerResult()
	{
		return mWorkstepControllerResult;
	}

	public void setWorkstepControllerResult(WorkstepControllerResult workstepControllerResult)
	{
		mWorkstepControllerResult = workstepControllerResult;
	}

	public WebServiceResult getWebServiceResult()
	{
		return mWebServiceResult;
	}

	public void setWebServiceResult(WebServiceResult webServiceResult)
	{
		mWebServiceResult = webServiceResult;
	}

	public Exception getException()
	{
		return mException;
	}

	public void setException(Exception exception)
	{
		mException = exception;
	}
}
