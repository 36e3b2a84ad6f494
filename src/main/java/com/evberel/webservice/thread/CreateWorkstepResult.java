/*
 * Wraps either a WebServiceResult or a WorkstepControllerResult through the base class and adds a
 * workstep id.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.WebServiceResult;
import com.evberel.workstepcontroller.WorkstepControllerResult;

public class CreateWorkstepResult extends GenericWorkstepControllerReturnTypeClass {

	/**
	 * Null until setWorkstepId is called, since neither constructor sets it.
	 */
	private String mWorkstepId = null;

	public CreateWorkstepResult(
			WebServiceResult webServiceResult) {
		super(webServiceResult);
	}

	public CreateWorkstepResult(
			WorkstepControllerResult workStepControllerResult) {
		super(workStepControllerResult);
	}

	public String getWorkstepId() {
		return mWorkstepId;
	}

	public void setWorkstepId(String workstepId) {
		this.mWorkstepId = workstepId;
	}
}
