/*
 * Holds a task id and an AdditionalInformation map, and turns them into a JDOM tree rooted at
 * requestInformationForSendTransactionCodeConfiguration, with a TaskId child followed by the
 * additional information element.
 */
package com.evberel.webservice;

import org.jdom2.Element;

public class RequestInformationForSendTransactionCodeConfiguration {
	
	// field attributes
	private String								mTaskId;
	private AdditionalInformation			    mAdditionalInformation;
	
	private static final String					XmlTaskIdNode			= "TaskId";
	public static final String 					XmlRoot 				= "requestInformationForSendTransactionCodeConfiguration";
	
	private final String UserIdKey = "userId";
	
	public RequestInformationForSendTransactionCodeConfiguration(String taskId) {
		mTaskId = taskId;
		mAdditionalInformation = new AdditionalInformation();
	}

	// public methods
	public String getTaskId() {
		return mTaskId;
	}

	/**
	 * The user id has no field of its own; it lives in the additional information under the
	 * "userId" key, so in the XML it appears inside that element.
	 */
	public String getUserId() {
		if (mAdditionalInformation != null) {
			return mAdditionalInformation.get(UserIdKey);
		} else {
			return null;
		}
	}

	/**
	 * If mAdditionalInformation were null the value would be dropped without error, but the
	 * constructor always creates it.
	 */
	public void setUserId(String userId) {
		if (mAdditionalInformation != null) {
			mAdditionalInformation.put(UserIdKey, userId);
		}
	}

	/**
	 * Child order is fixed: TaskId first, then the additional information element.
	 */
	public Element toJdomElement() {
		// Root Node
		Element rootElement = new Element(RequestInformationForSendTransactionCodeConfiguration.XmlRoot);

		// TaskId Node
		Element taskIdElement = new Element(XmlTaskIdNode);
		taskIdElement.addContent(mTaskId);
		rootElement.addContent(taskIdElement);

		// AdditionalInformation Node
		if (mAdditionalInformation != null) {
			rootElement.addContent(mAdditionalInformation.toJdomElement());
		}
		
		return rootElement;
	}

}
