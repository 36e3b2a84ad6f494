/*
 * Builds JDOM elements for transaction-code configuration requests. Each static method creates a
 * named root element and adds a TaskId child holding the task id. It then adds an
 * AdditionalInformation child with one Information element per value, each marked with a "key"
 * attribute that names the value. The methods share no state and can be called in any order.
 */
package com.evberel.remotesignature;

import org.jdom2.Attribute;
import org.jdom2.Element;

public class RemoteSignatureConfigurationParser {

    public RemoteSignatureConfigurationParser() {
    }

    public static Element requestInformationForSendTransactionCodeConfigurationToJdomElement(String userId, String taskId) {
        Element element_to_ret = new Element("requestInformationForSendTransactionCodeConfiguration");

        Element taskid = new Element("TaskId");		
        taskid.addContent(taskId);
		
        Element addInfo = new Element("AdditionalInformation");
        Element info = new Element("Information");
        info.addContent(userId);
        info.setAttribute(new Attribute("key", "userId"));
        addInfo.addContent(info);
        // TaskId is always appended before AdditionalInformation, so the root's children keep that
        // order.
        element_to_ret.addContent(taskid);
		element_to_ret.addContent(addInfo);
		
		return element_to_ret;
    }

    public static Element prepareSendTransactionCodeConfigurationToJdomElement(String userId, String deviceId, String otpId, String taskId) {
        Element element_to_ret = new Element("prepareSendTransactionCodeConfiguration");

        Element taskid = new Element("TaskId");		
        taskid.addContent(taskId);
		
        Element addInfo = new Element("AdditionalInformation");
        Element info = new Element("Information");
        info.addContent(userId);
        info.setAttribute(new Attribute("key", "userId"));
        addInfo.addContent(info);
        // A fresh Element is made for each value because a JDOM element can have only one parent,
        // and adding the same instance again would throw.
        info = new Element("Information");
        info.addContent(deviceId);
        info.setAttribute(new Attribute("key", "deviceId"));
        addInfo.addContent(info);
        info = new Element("Information");
        info.addContent(otpId);
        info.setAttribute(new Attribute("key", "otpId"));
        addInfo.addContent(info);

        element_to_ret.addContent(taskid);
        element_to_ret.addContent(addInfo);
		
		return element_to_ret;
    }

}
