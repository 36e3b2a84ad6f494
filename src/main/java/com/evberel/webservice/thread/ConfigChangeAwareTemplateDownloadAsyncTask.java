/*
 * Downloads one part of a template's workstep from a web service in the background and packs the
 * outcome into a TemplateDownloadReturnType. The parameters name the web service call, and
 * doInBackground runs the one matching retrieve method. Each retrieve method writes into the
 * shared mTemplateDownloadResult and mWebServiceResult. doInBackground then copies the status into
 * the result, and onPostExecute passes it to the listener. The workstep information and the
 * original workstep configuration are rewritten as XML and saved in the template directory. The
 * configuration rewrite reads the saved workstepInformation.xml, so the workstep information call
 * must already have run for the same template directory.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;
import android.graphics.PointF;

import com.evberel.enums.BaseResult;
import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.PdfFormFieldType;
import com.evberel.enums.PositionReferenceCorner;
import com.evberel.enums.TaskType;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AppContext;
import com.evberel.helper.Calculate;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.XmlHandling;
import com.evberel.pdf.exceptions.NoInternetException;
import com.evberel.signature_sdk.R;
import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.CheckBox;
import com.evberel.workstepcontroller.ComboBox;
import com.evberel.workstepcontroller.ListBox;
import com.evberel.workstepcontroller.ListBoxItem;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.PictureAnnotationConfiguration;
import com.evberel.workstepcontroller.RadioButton;
import com.evberel.workstepcontroller.ReadingTask;
import com.evberel.workstepcontroller.ReadingTaskPosition;
import com.evberel.workstepcontroller.Sig;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.TextBox;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import exceptions.InvalidWorkstepinformationException;
import exceptions.NtlmAuthenticationException;
import exceptions.UnsupportedWorkstepinformationException;
import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.jdom2.Attribute;
import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;
import org.kobjects.base64.Base64;
import org.repackage.xmlpull.v1.XmlPullParserException;

/**
 * Takes no input or progress values; its single result type carries the status, any exception and
 * the downloaded XML or data for every kind of call.
 */
public class ConfigChangeAwareTemplateDownloadAsyncTask extends
		ConfigChangeAwareAsyncTask<Void, Void, TemplateDownloadReturnType> {

	/**
	 * Must be set before start; doInBackground returns an unknown-error result without calling the
	 * web service when this is null or when no listener is attached.
	 */
	public TemplateDownloadParameters mTemplateDownloadParameters = null;
	/**
	 * Replaced by a new object at the start of every doInBackground run, so values from an earlier
	 * run are not carried over.
	 */
	public TemplateDownloadReturnType mTemplateDownloadResult = null;

	/**
	 * Passed unchanged as the last argument of every web service call this task makes.
	 */
	public String mTransactionInformationXMLString = null;
	/**
	 * Each step overwrites this status as it goes, so the last assignment wins; doInBackground
	 * stores its final value in the result.
	 */
	private WebServiceResult mWebServiceResult;
	/**
	 * Set by retrieveWorkstepInformation from the second call it makes, and copied by clone;
	 * doInBackground does not put it into the result.
	 */
	private WebServiceResult mGetClientLicenseInformation_v1WebServiceResult;
	/**
	 * Filled by retrievePdfFiles with one ok response per envelope document, in document order
	 * starting at number 1.
	 */
	public ArrayList<WorkstepControllerResult> mWorkstepControllerResultList = null;


	// Workstep file and node names
	public static final String WORKSTEP_CONFIGURATION_FILENAME = "originalWorkstepConfiguration.xml";
	/**
	 * retrieveWorkstepInformation writes this file in the template directory, and
	 * updateOriginalWorkstepConfiguration reads it back.
	 */
	public static final String WORKSTEP_INFORMATION_FILENAME = "workstepInformation.xml";
	/**
	 * Used as the child name to find the configuration in the response and as the first step of
	 * every XPath in the configuration rewrite.
	 */
	public static final String XmlRootNodeWorkstepConfiguration = "workstepConfiguration";

	/**
	 * Starts with an empty list so that clone can always copy it with the ArrayList copy
	 * constructor.
	 */
	public ConfigChangeAwareTemplateDownloadAsyncTask(ConfigChangeAwareAsyncTaskListener listener) {
		super(listener);
		mWorkstepControllerResultList = new ArrayList<WorkstepControllerResult>();
	}

	/**
	 * Builds a new task with the same listener and state. The parameters, result and status
	 * objects are shared references, while the result list is a new list holding the same
	 * elements.
	 */
	@Override
	public ConfigChangeAwareTemplateDownloadAsyncTask clone() {
		ConfigChangeAwareTemplateDownloadAsyncTask result = new ConfigChangeAwareTemplateDownloadAsyncTask(mListener);
		cloneBaseMembers(result);
		
		result.mLastWebServiceCall = mLastWebServiceCall;
		result.mTaskID = mTaskID;
		result.mTemplateDownloadParameters = mTemplateDownloadParameters;
		result.mTemplateDownloadResult = mTemplateDownloadResult;
		result.mTransactionInformationXMLString = mTransactionInformationXMLString;
		result.mWebServiceResult = mWebServiceResult;
		result.mGetClientLicenseInformation_v1WebServiceResult = mGetClientLicenseInformation_v1WebServiceResult ;
		result.mWorkstepControllerResultList = new ArrayList<WorkstepControllerResult>(mWorkstepControllerResultList);
		return result;
	}

	/**
	 * Does nothing beyond the base class; kept as an override point.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * Runs on the caller's executor instead of the default one; the lint suppression covers
	 * executeOnExecutor, which only exists on newer API levels.
	 */
	@Override
	@SuppressLint("NewApi")
	public void start(Executor executor) {
		executeOnExecutor(executor);
	}

	/**
	 * Makes two calls in order, workstep information first and then client license information,
	 * and stores both responses in the result. resultClass is reused for the second call, so only
	 * the first call's exception is put into the result.
	 */
	private void retrieveWorkstepInformation() {
		GenericWorkstepControllerReturnTypeClass resultClass = AsyncMethods.getWorkstepInformation_v2(
				mTemplateDownloadParameters.getTemplate().getOriginalWorkstepId(),
				mTemplateDownloadParameters.getWebService(), mTransactionInformationXMLString);

		WorkstepControllerResult wscr = resultClass.getWorkstepControllerResult();
		mTemplateDownloadResult.setWorkstepControllerResult(wscr);
		mWebServiceResult = resultClass.getWebServiceResult();
		mTemplateDownloadResult.setException(resultClass.getException());
		
		// This call runs whatever the outcome of the first call was.
		resultClass = AsyncMethods.getClientLicenseInformation_v1(mTemplateDownloadParameters.getWebService(), mTransactionInformationXMLString);
		
		WorkstepControllerResult clientLicenseInformation_v1WorkstepControllerResult = resultClass.getWorkstepControllerResult();
		
		mTemplateDownloadResult.setClientLicenseInformation_v1WorkstepControllerResult(clientLicenseInformation_v1WorkstepControllerResult);
		mGetClientLicenseInformation_v1WebServiceResult = resultClass.getWebServiceResult();

		// When the response holds a WorkStepInformation element, it is merged with ad hoc fields,
		// undo is disabled, and the XML is saved. A missing element or a failed save turns the
		// status into an unknown error. A null response or null ok info leaves the first call's
		// status unchanged.
		if (wscr != null) {
			if (wscr.mOkInfo != null) {
				Element wsiElem = wscr.mOkInfo.getChild("WorkStepInformation");
				if (wsiElem != null) {
					wsiElem = updateWorkstepInformation(wsiElem);
					String wsiElemStr = XmlHandling.elementToString(wsiElem);
					if (saveWorkstepInformation(wsiElemStr)) {

					} else {
						mWebServiceResult = WebServiceResult.WebService_Unknown_Error;
					}

				} else {
					mWebServiceResult = WebServiceResult.WebService_Unknown_Error;
				}
			}
		}
	}

	/**
	 * Adds the caller's unsigned ad hoc signature fields and uncompleted ad hoc picture fields
	 * into the information element, then switches off undo, and returns the same element it was
	 * given.
	 */
	private Element updateWorkstepInformation(Element wsiElem) {
		// add unsigned adhoc Signs to WorkstepInformation
		ArrayList<Element> adhocSignFieldElements = mTemplateDownloadParameters.getUnsignedAdhocSignFields();
		if (adhocSignFieldElements != null) {
			// Creates the container when the server sent none, so the ad hoc elements always have
			// a parent to be added under.
			Element signFieldElements = wsiElem.getChild("signatureTemplate");
			if (signFieldElements == null) {
				signFieldElements = new Element("signatureTemplate");
				wsiElem.addContent(signFieldElements);
			}
			for (Element adhocSignField : adhocSignFieldElements) {
				signFieldElements.addContent(adhocSignField);
			}
		}

		// add uncompleted adhoc PictureFields to WorkstepInformation
		ArrayList<Element> adhocPictureFieldElements = mTemplateDownloadParameters.getUncompletedAdhocPictureFields();
		if (adhocPictureFieldElements != null) {
			Element pictureFieldElements = wsiElem.getChild("PictureAnnotationTaskInfo");
			if (pictureFieldElements == null) {
				pictureFieldElements = new Element("PictureAnnotationTaskInfo");
				wsiElem.addContent(pictureFieldElements);
			}
			for (Element adhocPictureField : adhocPictureFieldElements) {
				pictureFieldElements.addContent(adhocPictureField);
			}
		}

		// disable undo
		XPathExpression<?> xPathUndoLastAction = XPathFactory.instance().compile(
				("//" + CurrentPossibleActionTypes.UndoLastAction.toString()));
		Object undoLastActionNode = xPathUndoLastAction.evaluateFirst(wsiElem.getDocument());
		// The expression is compiled without a filter and can return any node type, so the text is
		// only set when the match is really an Element.
		if (undoLastActionNode != null && undoLastActionNode.getClass() == Element.class) {
			((Element) undoLastActionNode).setText("0");
		}

		return wsiElem;
	}

	/**
	 * Returns false only when the configuration element is missing or cannot be saved. It returns
	 * true when the call itself failed, since that status is already in mWebServiceResult.
	 * doInBackground ignores the return value.
	 */
	private boolean retrieveOriginalWorkstepConfiguration() {
		GenericWorkstepControllerReturnTypeClass resultClass = AsyncMethods.getOriginalWorkstepConfiguration_v1(mTemplateDownloadParameters.getWebService(),
				mTemplateDownloadParameters.getTemplate().getOriginalWorkstepId(), mTransactionInformationXMLString);
		WorkstepControllerResult wscr = resultClass.getWorkstepControllerResult();
		mTemplateDownloadResult.setWorkstepControllerResult(wscr);
		mWebServiceResult = resultClass.getWebServiceResult();
		mTemplateDownloadResult.setException(resultClass.getException());

		if (wscr != null) {
			if (wscr.mOkInfo != null) {
				Element wsiElem = wscr.mOkInfo.getChild(XmlRootNodeWorkstepConfiguration);
				if (wsiElem != null) {
					// Rewrites the server configuration using the locally saved workstep
					// information.
					wsiElem = updateOriginalWorkstepConfiguration(wsiElem);
					String wsiElemStr = XmlHandling.elementToString(wsiElem);
					if (saveOriginalWorkstepConfiguration(wsiElemStr)) {

					} else {
						mWebServiceResult = WebServiceResult.WebService_Unknown_Error;
						return false;
					}
				} else {
					mWebServiceResult = WebServiceResult.WebService_Unknown_Error;
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Brings the server's original configuration in line with the saved workstep information.
	 * Completed template signatures, picture annotations and confirm-reading tasks are removed.
	 * Positions, sizes and form values of the remaining fields are updated, and the caller's ad
	 * hoc fields are added together with matching policy tasks. Returns null when the saved file
	 * cannot be read or parsed.
	 */
	private Element updateOriginalWorkstepConfiguration(Element wsiElem) {
		Element xmlWorkstepInformation;
		FileInputStream fis = null;
		try {
			// The file path is built from the template directory plus the fixed information file
			// name.
			fis = new FileInputStream(mTemplateDownloadParameters.getTemplate().getTemplateDirectory()
					+ File.separator + WORKSTEP_INFORMATION_FILENAME);
			xmlWorkstepInformation = XmlHandling.LoadXmlConfigFromFile(fis);
		} catch (Exception e) {
			SIGNificantLog.e("Significant",
					"ConfigChangeAwareTemplateDownloadAsyncTask, updateOriginalWorkstepConfiguration: Error reading file: "
							+ e.toString(), e);
			return null;
		} finally {
			// The stream is closed in finally, so it is released both after a successful load and
			// after an early return on error.
			GeneralUtils.closeQuietly(fis);
		}

		WorkStepInformation wsInfo = null;
		try {
			// Both checked parse exceptions are logged and end the rewrite with null, as a read
			// failure does.
			wsInfo = WorkStepInformation.FromXmlElement(xmlWorkstepInformation);
		} catch (UnsupportedWorkstepinformationException e) {
			SIGNificantLog.e(
					"Significant",
					"ConfigChangeAwareTemplateDownloadAsyncTask, updateOriginalWorkstepConfiguration: Error parsing workstep info: "
							+ e.toString(), e);
			return null;
		} catch (InvalidWorkstepinformationException e) {
			SIGNificantLog.e(
					"Significant",
					"ConfigChangeAwareTemplateDownloadAsyncTask, updateOriginalWorkstepConfiguration: Error parsing workstep info: "
							+ e.toString(), e);
			return null;
		}

		if (wsInfo == null) {
			SIGNificantLog.e("Significant",
					"ConfigChangeAwareTemplateDownloadAsyncTask, updateOriginalWorkstepConfiguration: wsInfo = null", null);
			return null;
		}

		// Get all completed Signatures from workstepInformation.xml
		ArrayList<Sig> completedSigs = new ArrayList<Sig>();
		// Ids starting with "adhoc_" are left out, because ad hoc fields are handled separately
		// from the parameters further down.
		for (Sig sig : wsInfo.mSignaturesInfo.mSignatures) {
			if (sig.mIsCompleted && !sig.mId.startsWith("adhoc_")) {
				completedSigs.add(sig);
			}
		}

		// update signature fields
		XPathFactory xpfac = XPathFactory.instance();
		// Collects every sig element under the configuration's signatureTemplate.
		XPathExpression<Element> xpSig = xpfac
				.compile(("//" + XmlRootNodeWorkstepConfiguration + "/signatureTemplate/sig"), Filters.element());
		List<Element> signatureNodes = xpSig.evaluate(wsiElem.getDocument());

		ArrayList<Element> toRemoveNodes = new ArrayList<Element>();

		Element signatureTemplate = null;

		// Matching sig nodes are only collected here and removed later, after the position update;
		// their common parent is remembered for that removal.
		for (Element signatureNode : signatureNodes) {
			Attribute attId = signatureNode.getAttribute("id");
			for (Sig sig : completedSigs) {
				if (sig.mId.equals(attId.getValue())) {
					signatureTemplate = signatureNode.getParentElement();
					toRemoveNodes.add(signatureNode);
					break;
				}
			}
		}

		// The copy holds all sig nodes, including the ones marked for removal, and the position
		// update walks over this copy.
		ArrayList<Element> signatureNodesCopy = new ArrayList<Element>(signatureNodes);
		// Falls back to the first signatureTemplate when no signature was completed, so updates
		// and ad hoc additions still have a parent.
		if (signatureTemplate == null) {
			XPathExpression<Element> xpSigTemplate = xpfac.compile(("//" + XmlRootNodeWorkstepConfiguration
					+ "/signatureTemplate"), Filters.element());
			List<Element> signatureTemplateNodes = xpSigTemplate.evaluate(wsiElem.getDocument());
			if (signatureTemplateNodes != null && signatureTemplateNodes.size() > 0) {
				signatureTemplate = signatureTemplateNodes.get(0);
			}
		}
		if (signatureTemplate != null) {
			for (Element signatureNodeCopy : signatureNodesCopy) {
				Attribute attId = signatureNodeCopy.getAttribute("id");

				// set sig fields to updated values
				if (wsInfo.mSignaturesInfo != null && wsInfo.mSignaturesInfo.mSignatures != null) {
					for (Sig sig : wsInfo.mSignaturesInfo.mSignatures) {
						if (sig.mId.equals(attId.getValue())) {
							// The page size comes from the document that holds the signature's
							// page; Math.round reduces it to a whole number, so a width of 595.28
							// becomes 595.0.
							int docIdx = wsInfo.getDocumentIndexForPageIndexInDocReference(sig.mPage,
									sig.getDocRefNumber());
							float documentWidth = Math.round(wsInfo
									.mPageSizes.get(docIdx).getWidth());
							float documentHeight = Math.round(wsInfo
									.mPageSizes.get(docIdx).getHeight());

							// Converts the position from the reference corner used in the workstep
							// information to the corner named by the configuration's
							// positionReferenceCorner text; valueOf needs that text to match an
							// enum constant name exactly.
							PointF updatedPos = Calculate.getUpdatedPositionForReferenceCorners(sig.mX, sig.mY, sig.mWidth,
									sig.mHeight, documentWidth, documentHeight,
									wsInfo.mSignaturesInfo.mPositionReferenceCorner,
									PositionReferenceCorner.valueOf(signatureTemplate.getChildTextTrim("positionReferenceCorner")));

							Element positionX = signatureNodeCopy.getChild("positionX");
							positionX.setText(String.valueOf(updatedPos.x));

							Element positionY = signatureNodeCopy.getChild("positionY");
							positionY.setText(String.valueOf(updatedPos.y));

							Element width = signatureNodeCopy.getChild("width");
							// Width and height are copied as they are, because changing the
							// reference corner only moves the origin.
							width.setText(String.valueOf(sig.mWidth));

							Element height = signatureNodeCopy.getChild("height");
							height.setText(String.valueOf(sig.mHeight));

							break;
						}
					}
				}
			}

			// remove nodes
			for (Element toRemoveNode : toRemoveNodes) {
				// Removes the completed signatures from the parent found above.
				signatureTemplate.removeContent(toRemoveNode);
			}

			// add unsigned adhoc Signs to WorkstepConfiguration
			ArrayList<Element> adhocSignFieldElements = mTemplateDownloadParameters
					.getUnsignedAdhocSignFields();
			if (adhocSignFieldElements != null) {
				for (Element adhocSignField : adhocSignFieldElements) {
					try {
						// The ad hoc field is parsed only to get its page, document reference and
						// size; fields that cannot be parsed are skipped and not added.
						Sig adhocSig = Sig.FromXmlElement(adhocSignField);

						int docIdx = wsInfo.getDocumentIndexForPageIndexInDocReference(adhocSig.mPage,
								adhocSig.getDocRefNumber());
						float documentWidth = Math.round(wsInfo.mPageSizes.get(docIdx).getWidth());
						float documentHeight =Math.round(wsInfo.mPageSizes.get(docIdx).getHeight());
						// Ad hoc positions are taken as relative to the lower-left corner and
						// converted to the configuration's corner.
						PointF updatedPos = Calculate.getUpdatedPositionForReferenceCorners(adhocSig.mX, adhocSig.mY,
								adhocSig.mWidth,adhocSig.mHeight,
								documentWidth, documentHeight, PositionReferenceCorner.Lower_Left,
								PositionReferenceCorner.valueOf(signatureTemplate
												.getChildTextTrim("positionReferenceCorner")));

						// The copy is changed and added, so the caller's element in the parameters
						// keeps its original position values.
						Element elem = adhocSignField.clone();
						elem.detach();

						Element positionX = elem.getChild("positionX");
						positionX.setText(String.valueOf(updatedPos.x));

						Element positionY = elem.getChild("positionY");
						positionY.setText(String.valueOf(updatedPos.y));

						signatureTemplate.addContent(elem);
					} catch (UnsupportedWorkstepinformationException e) {
						// ignore could not parse adhoc signfield...
					}
				}
			}

		}
		// update picture annotation fields

		// Get all completed PictureAnnotation from workstepInformation.xml
		ArrayList<PictureAnnotationConfiguration> completedPictureAnnotationConfigurations = new ArrayList<PictureAnnotationConfiguration>();
		// Same rule as for signatures: completed picture annotations count only when their id does
		// not start with "adhoc_".
		for (PictureAnnotationConfiguration paConfig : wsInfo.mPicturesInfo.mPictureAnnotationConfig) {
			if (paConfig.mIsCompleted && !paConfig.mId.startsWith("adhoc_")) {
				completedPictureAnnotationConfigurations.add(paConfig);
			}
		}

		XPathExpression<Element> xPathPictureAnotationConfiguration = xpfac
				.compile(("//" + XmlRootNodeWorkstepConfiguration + "/PictureAnnotationTaskInfo/"
						+ "PictureAnnotationConfiguration"), Filters.element());
		List<Element> pictureAnnotationConfigurationNodes = xPathPictureAnotationConfiguration
				.evaluate(wsiElem.getDocument());

		ArrayList<Element> pictureAnnotationToRemoveNodes = new ArrayList<Element>();

		Element pictureTaskInfo = null;

		// For each annotation node, the position is first updated from the matching configuration,
		// and then the node is marked for removal if that annotation was completed.
		for (Element paConfigNode : pictureAnnotationConfigurationNodes) {
			Attribute attId = paConfigNode.getAttribute("id");
			// set paconfig fields to updated values
			if (wsInfo.mPicturesInfo != null && wsInfo.mPicturesInfo.mPictureAnnotationConfig != null) {
				for (PictureAnnotationConfiguration paConfig : wsInfo.mPicturesInfo.mPictureAnnotationConfig) {
					if (paConfig.mId.equals(attId.getValue())) {

						// An existing Position element has its four attributes overwritten; when
						// none exists, a new one is built with the same four attributes.
						Element position = paConfigNode.getChild("Position");
						if (position != null) {
							Attribute positionX = position.getAttribute("positionX");
							positionX.setValue(String.valueOf(paConfig.mPositionX));
							Attribute positionY = position.getAttribute("positionY");
							positionY.setValue(String.valueOf(paConfig.mPositionY));
							Attribute width = position.getAttribute("width");
							width.setValue(String.valueOf(paConfig.mWidth));
							Attribute height = position.getAttribute("height");
							height.setValue(String.valueOf(paConfig.mHeight));
						} else {
							Element element = new Element("Position");
							element.setAttribute("positionX", String.valueOf(paConfig.mPositionX));
							element.setAttribute("positionY", String.valueOf(paConfig.mPositionY));
							element.setAttribute("width", String.valueOf(paConfig.mWidth));
							element.setAttribute("height", String.valueOf(paConfig.mHeight));
							paConfigNode.addContent(element);
						}

						break;
					}
				}
			}

			// mark previously completed annotations for deletion
			for (PictureAnnotationConfiguration paConfig : completedPictureAnnotationConfigurations) {
				if (paConfig.mId.equals(attId.getValue())) {
					pictureTaskInfo = paConfigNode.getParentElement();
					pictureAnnotationToRemoveNodes.add(paConfigNode);
					break;
				}
			}
		}
		// When nothing was removed, the first PictureAnnotationTaskInfo is used as the parent for
		// the ad hoc additions.
		if (pictureTaskInfo == null) {
			XPathExpression<Element> xpSigTemplate = xpfac.compile(("//"
					+ XmlRootNodeWorkstepConfiguration + "/PictureAnnotationTaskInfo"), Filters.element());
			List<Element> pictureTaskInfoNodes = xpSigTemplate.evaluate(wsiElem.getDocument());
			if (pictureTaskInfoNodes != null && pictureTaskInfoNodes.size() > 0) {
				pictureTaskInfo = pictureTaskInfoNodes.get(0);
			}
		}
		if (pictureTaskInfo != null) {

			// remove previously completed annotations
			for (Element toRemoveNode : pictureAnnotationToRemoveNodes) {
				pictureTaskInfo.removeContent(toRemoveNode);
			}

			// add uncompleted adhoc picture annotations
			ArrayList<Element> adhocPictureFieldElements = mTemplateDownloadParameters.getUncompletedAdhocPictureFields();
			if (adhocPictureFieldElements != null) {
				for (Element adhocPictureField : adhocPictureFieldElements) {
					// Unlike ad hoc signatures, picture fields are moved rather than copied:
					// detach removes each one from its current parent so that it can be added
					// here.
					adhocPictureField.detach();
					pictureTaskInfo.addContent(adhocPictureField);
				}
			}

		}

		// Form values are only updated when the workstep information has PDF forms. Groups are
		// matched by id attribute, and fields inside a group are matched by id.
		if (wsInfo.mPdfForms != null) {

			// update pdf form fields
			XPathExpression<Element> xpPdfFormsGroup = xpfac.compile(("//"
					+ XmlRootNodeWorkstepConfiguration + "/pdfForms/pdfFormsGroup"), Filters.element());
			List<Element> pdfFormsGroupNodes = xpPdfFormsGroup.evaluate(wsiElem.getDocument());
			for (Element pdfFormsGroupNode : pdfFormsGroupNodes) {
				String pdfFormsGroupId = pdfFormsGroupNode.getAttributeValue("id");
				PdfFormsGroup pdfFormsGroup = wsInfo.mPdfForms.getPdfFormsGroup(pdfFormsGroupId);
				if (pdfFormsGroup != null) {
					List<Element> pdfFormFieldNodes = pdfFormsGroupNode.getChildren();
					for (Element pdfFormFieldNode : pdfFormFieldNodes) {
						String id = pdfFormFieldNode.getAttributeValue("id");
						for (PdfFormField field : pdfFormsGroup.getFormFields()) {
							if (field.getId().equals(id)) {
								// Geometry is copied for every field type, and then a value
								// specific to the type is written.
								Element positionX = pdfFormFieldNode.getChild("positionX");
								positionX.setText(String.valueOf(field.getPositionX()));

								Element positionY = pdfFormFieldNode.getChild("positionY");
								positionY.setText(String.valueOf(field.getPositionY()));

								Element width = pdfFormFieldNode.getChild("width");
								width.setText(String.valueOf(field.getWidth()));

								Element height = pdfFormFieldNode.getChild("height");
								height.setText(String.valueOf(field.getHeight()));

								if (field.getType() == PdfFormFieldType.textBox) {
									TextBox textBoxField = (TextBox) field;
									Element value = pdfFormFieldNode.getChild("value");
									value.setText(textBoxField.getText());
								} else if (field.getType() == PdfFormFieldType.checkBox) {
									CheckBox checkBoxField = (CheckBox) field;
									Element isChecked = pdfFormFieldNode.getChild("isChecked");
									// Check state is stored as "1" or "0", the same encoding used
									// for list and combo item selection.
									isChecked.setText(checkBoxField.isChecked() ? "1" : "0");
								} else if (field.getType() == PdfFormFieldType.radioButton) {
									RadioButton radioButtonField = (RadioButton) field;
									Element isChecked = pdfFormFieldNode.getChild("isChecked");
									isChecked.setText(radioButtonField.isChecked() ? "1" : "0");
								} else if (field.getType() == PdfFormFieldType.listBox) {
									// Each list item node is matched by its key attribute and gets
									// its isSelected flag from the item with the same key.
									ListBox listBoxField = (ListBox) field;
									Element items = pdfFormFieldNode.getChild("items");
									List<Element> itemElementsNodes = items.getChildren();
									for (Element itemElementNode : itemElementsNodes) {
										String listItemKey = itemElementNode.getAttributeValue("key");
										for (ListBoxItem lbi : listBoxField.getItems()) {
											if (lbi.getKey().equals(listItemKey)) {
												Attribute isSelected = itemElementNode
														.getAttribute("isSelected");
												isSelected.setValue(lbi.isSelected() ? "1" : "0");
												break;
											}
										}
									}
								} else if (field.getType() == PdfFormFieldType.comboBox) {
									// A selected item's value is written into the field value, for
									// example the value of item "A" when "A" is selected. Every
									// matched item gets its isSelected flag.
									ComboBox comboBoxField = (ComboBox) field;
									Element items = pdfFormFieldNode.getChild("items");
									List<Element> itemElementsNodes = items.getChildren();
									for (Element itemElementNode : itemElementsNodes) {
										String comboItemKey = itemElementNode.getAttributeValue("key");
										for (ListBoxItem comboItem : comboBoxField.getItems()) {
											if (comboItem.getKey().equals(comboItemKey)) {
												if (comboItem.isSelected()) {
													Element value = pdfFormFieldNode.getChild("value");
													value.setText(comboItem.getValue());
												}
												Attribute isSelected = itemElementNode
														.getAttribute("isSelected");
												isSelected.setValue(comboItem.isSelected() ? "1" : "0");
											}
										}
									}
									// An editable combo box with a custom value selected has its
									// value set to that custom text, which overrides any value
									// written from a selected item.
									if (comboBoxField.isEditable() && comboBoxField.isCustomValueSelected()) {
										Element value = pdfFormFieldNode.getChild("value");
										value.setText(comboBoxField.getCustomValue());
									}
								}

								break;

							}
						}
					}
				}

			}
		}

		// Collect the ids of all completed Confirm Reading Tasks
		ArrayList<String> completedConfirmReadingTasks = new ArrayList<String>();
		// Collects the ids of completed ConfirmReading tasks; these are removed from both the
		// policy task list and ReadingTaskInfo.
		if (wsInfo.mPolicyInfo != null && wsInfo.mPolicyInfo.mWorkstepTasks != null) {
			for (Task task : wsInfo.mPolicyInfo.mWorkstepTasks.getTasks()) {
				if (task.mType == TaskType.ConfirmReading && task.isCompleted()) {
					completedConfirmReadingTasks.add(task.mID);
				}
			}
		}

		// remove completed signature, picture annotation and confirm reading tasks

		XPathExpression<Element> xPathTasks = xpfac.compile(("//" + XmlRootNodeWorkstepConfiguration
				+ "/Policy/WorkstepTasks/Task"), Filters.element());

		List<Element> taskNodes = xPathTasks.evaluate(wsiElem.getDocument());

		ArrayList<Element> taskNodesToRemove = new ArrayList<Element>();

		Element workstepTasksElement = null;

		// A Task node is marked for removal when its id matches a completed signature or picture
		// annotation. A node of type ConfirmReading, compared without case, is also marked when
		// its id is in the completed confirm-reading list.
		for (Element taskNode : taskNodes) {
			Attribute attId = taskNode.getAttribute("id");
			Attribute attType = taskNode.getAttribute("type");

			for (Sig sig : completedSigs) {
				if (sig.mId.equals(attId.getValue())) {
					workstepTasksElement = taskNode.getParentElement();
					taskNodesToRemove.add(taskNode);
					break;
				}
			}

			for (PictureAnnotationConfiguration paConfig : completedPictureAnnotationConfigurations) {
				if (paConfig.mId.equals(attId.getValue())) {
					workstepTasksElement = taskNode.getParentElement();
					taskNodesToRemove.add(taskNode);
					break;
				}
			}

			if (attType != null && attType.getValue().equalsIgnoreCase("ConfirmReading")) {
				for (String id : completedConfirmReadingTasks) {
					if (id.equals(attId.getValue())) {
						workstepTasksElement = taskNode.getParentElement();
						taskNodesToRemove.add(taskNode);
						break;
					}
				}
			}
		}
		// All marked nodes are removed from the parent of the last matching node, which assumes
		// every Task shares one WorkstepTasks parent; this element is used again below for the ad
		// hoc tasks.
		if (workstepTasksElement != null) {

			for (Element toRemoveNode : taskNodesToRemove) {
				workstepTasksElement.removeContent(toRemoveNode);
			}

		}

		{
			// update confirmReading tasks and remove completed reading
			// task(s) from wsiElem too
			XPathExpression<Element> xPathReadingTaskInfos = xpfac.compile(("//"
					+ XmlRootNodeWorkstepConfiguration + "/ReadingTaskInfo"), Filters.element());

			// Only the first ReadingTaskInfo element is updated.
			List<Element> readingTaskInfoNodes = xPathReadingTaskInfos.evaluate(wsiElem.getDocument());
			Element readingTaskInfoNode = null;
			if (readingTaskInfoNodes != null && readingTaskInfoNodes.size() > 0) {
				readingTaskInfoNode = readingTaskInfoNodes.get(0);
			}
			// Reference corner and position unit are only overwritten when the attribute already
			// exists in the configuration.
			if (readingTaskInfoNode != null && wsInfo.mReadingTaskInfo != null) {
				Attribute attReferenceCorner = readingTaskInfoNode.getAttribute("positionReferenceCorner");
				if (attReferenceCorner != null) {
					attReferenceCorner
							.setValue(String.valueOf(wsInfo.mReadingTaskInfo.getPositionReferenceCorner()));
				}
				Attribute attPositionUnit = readingTaskInfoNode.getAttribute("positionUnit");
				if (attPositionUnit != null) {
					attPositionUnit.setValue(String.valueOf(wsInfo.mReadingTaskInfo.getPositionUnit()));
				}

				// update reading Tasks
				XPathExpression<Element> xPathReadingTasks = xpfac.compile(("//"
						+ XmlRootNodeWorkstepConfiguration + "/ReadingTaskInfo/ReadingTask"), Filters.element());
				List<Element> readingTasksNodes = xPathReadingTasks.evaluate(wsiElem.getDocument());

				// Each reading task node gets its position from the reading task with the same id.
				// When the node has no Position element, one is created with the four attributes.
				for (Element readingTaskNode : readingTasksNodes) {
					Attribute attId = readingTaskNode.getAttribute("id");
					for (ReadingTask readingTask : wsInfo.mReadingTaskInfo.getReadingTasks()) {
						if (readingTask.getId().equals(attId.getValue())) {
							ReadingTaskPosition newReadingTaskPosition = readingTask.getReadingTaskPosition();
							Element positionElem = readingTaskNode.getChild("Position");
							if (positionElem != null) {
								Attribute posX = positionElem.getAttribute("positionX");
								posX.setValue(String.valueOf(newReadingTaskPosition.positionX));
								Attribute posY = positionElem.getAttribute("positionY");
								posY.setValue(String.valueOf(newReadingTaskPosition.positionY));
								Attribute width = positionElem.getAttribute("width");
								width.setValue(String.valueOf(newReadingTaskPosition.mWidth));
								Attribute height = positionElem.getAttribute("height");
								height.setValue(String.valueOf(newReadingTaskPosition.mHeight));
							} else {
								Element element = new Element("Position");
								element.setAttribute("positionX",
										String.valueOf(newReadingTaskPosition.positionX));
								element.setAttribute("positionY",
										String.valueOf(newReadingTaskPosition.positionY));
								element.setAttribute("width", String.valueOf(newReadingTaskPosition.mWidth));
								element.setAttribute("height", String.valueOf(newReadingTaskPosition.mHeight));
								readingTaskNode.addContent(element);
							}
							break;
						}
					}

					// remove completed ConfirmReadingTasks
					boolean removeConfirmReadingTask = false;
					for (String taskId : completedConfirmReadingTasks) {
						if (taskId.equals(attId.getValue())) {
							removeConfirmReadingTask = true;
							break;
						}
					}
					if (removeConfirmReadingTask) {
						readingTaskInfoNode.removeContent(readingTaskNode);
					}
				}

			}
		}

		// add adhoc signatures to policy
		ArrayList<Element> adhocSignFieldElements = mTemplateDownloadParameters.getUnsignedAdhocSignFields();
		// Each unsigned ad hoc signature gets a policy task that is enabled, not completed and not
		// required. Its id, document reference and label come from the field and the app
		// resources.
		if (adhocSignFieldElements != null) {

			for (Element adhocSignField : adhocSignFieldElements) {
				Element element = new Element("Task");
				element.setAttribute("enabled", "1");
				element.setAttribute("completed", "0");
				element.setAttribute("required", "0");
				element.setAttribute("id", adhocSignField.getAttributeValue("id"));
				element.setAttribute("displayName", AppContext.mResources.getString(R.string.task_label_add_signature));
				// For signatures the document reference is read from a DocRefNumber child element,
				// and the same value is used for the concerned document list.
				element.setAttribute("DocRefNumber", adhocSignField.getChildTextTrim("DocRefNumber"));
				element.setAttribute("type", TaskType.SignField.toString());
				element.setAttribute("internalAllConcernedDocRefNumbersList", adhocSignField.getChildTextTrim("DocRefNumber"));
				// When no task was removed above, the WorkstepTasks element is looked up here once
				// and then reused for every later ad hoc task.
				if (workstepTasksElement == null) {
					XPathExpression<Element> xPathWorkstepTasks = xpfac.compile(("//"
							+ XmlRootNodeWorkstepConfiguration + "/Policy/WorkstepTasks"), Filters.element());
					List<Element> workstepTasksNodes = xPathWorkstepTasks.evaluate(wsiElem.getDocument());
					if (workstepTasksNodes != null && workstepTasksNodes.size() > 0) {
						workstepTasksElement = workstepTasksNodes.get(0);
					}
				}
				workstepTasksElement.addContent(element);
			}
		}

		// add uncompleted adhoc pictures to policy
		ArrayList<Element> adhocPictureFieldElements = mTemplateDownloadParameters.getUncompletedAdhocPictureFields();
		// Uncompleted ad hoc pictures get the same kind of optional, open task as signatures, but
		// of type AddPictureAnnotation.
		if (adhocPictureFieldElements != null) {

			for (Element adhocPictureField : adhocPictureFieldElements) {
				Element element = new Element("Task");
				element.setAttribute("enabled", "1");
				element.setAttribute("completed", "0");
				element.setAttribute("required", "0");
				element.setAttribute("id", adhocPictureField.getAttributeValue("id"));
				element.setAttribute("displayName", AppContext.mResources.getString(R.string.task_label_add_picture_annotation));
				// For picture fields DocRefNumber is read from an attribute, unlike signature
				// fields, where it is a child element.
				element.setAttribute("DocRefNumber", adhocPictureField.getAttributeValue("DocRefNumber"));
				element.setAttribute("type", TaskType.AddPictureAnnotation.toString());
				element.setAttribute("internalAllConcernedDocRefNumbersList", adhocPictureField.getAttributeValue("DocRefNumber"));
				if (workstepTasksElement == null) {
					XPathExpression<Element> xPathWorkstepTasks = xpfac.compile(("//"
							+ XmlRootNodeWorkstepConfiguration + "/Policy/WorkstepTasks"), Filters.element());
					List<Element> workstepTasksNodes = xPathWorkstepTasks.evaluate(wsiElem.getDocument());
					if (workstepTasksNodes != null && workstepTasksNodes.size() > 0) {
						workstepTasksElement = workstepTasksNodes.get(0);
					}
				}
				workstepTasksElement.addContent(element);
			}
		}

		return wsiElem;
	}



	/**
	 * Fetches documents 1 to N, where N is the template's envelope document count, and stops at
	 * the first response that is not ok. For N = 3 with document 2 failing, the list holds only
	 * document 1 and the status is DocumentContent_v3_Error. With N = 0 the list is empty and the
	 * status is the same error.
	 */
	private void retrievePdfFiles() {
		try {
			// Starts a fresh list so that documents from an earlier run are not mixed into this
			// one.
			mWorkstepControllerResultList = new ArrayList<WorkstepControllerResult>();
			for (int i = 1; i <= mTemplateDownloadParameters.getTemplate().getNumberOfEnvelopeDocuments(); i++) {
				WorkstepControllerResult wscr = WorkstepControllerResult
						.FromXmlString(mTemplateDownloadParameters.getWebService().GetDocumentContent_v3(
								mTemplateDownloadParameters.getTemplate().getOriginalWorkstepId(), i,
								mTransactionInformationXMLString));

				if (wscr != null && wscr.mBaseResult == BaseResult.ok) {
					mWorkstepControllerResultList.add(wscr);
				} else {
					SIGNificantLog
							.d("ConfigChangeAwareTemplateDownloadAsyncTask, doInBackground, GetDocumentContent_v3, mWorkstepControllerResult.mBaseResult != BaseResult.ok!");
					mWebServiceResult = WebServiceResult.DocumentContent_v3_Error;
					return;
				}

			}

			if (mWorkstepControllerResultList.isEmpty()) {
				mWebServiceResult = WebServiceResult.DocumentContent_v3_Error;
			} else {
				// The status is set to success only after all N documents were received.
				mWebServiceResult = WebServiceResult.EnvelopeContent_v3;

			}
		} catch (WebServiceWrongResultException e) {
			e.printStackTrace();
			mTemplateDownloadResult.setException(e);
			mWebServiceResult = WebServiceResult.WebService_Wrong_Result_Error;
		} catch (IOException e) {
			e.printStackTrace();
			mTemplateDownloadResult.setException(e);
			if (WebService.check4AuthError(e.getMessage())) {
				mWebServiceResult = WebServiceResult.ServerAuthentication_Error;
			} else {
				mWebServiceResult = WebServiceResult.Network_Generic_Error;
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			mTemplateDownloadResult.setException(e);
			mWebServiceResult = WebServiceResult.WebService_Generic_Error;
		} catch (WebServiceSoapFaultException e) {
			e.printStackTrace();
			mTemplateDownloadResult.setException(e);
			mWebServiceResult = WebServiceResult.WebService_Generic_Error;
		} catch (OutOfMemoryException e) {
			e.printStackTrace();
			mTemplateDownloadResult.setException(e);
			mWebServiceResult = WebServiceResult.OutOfMemoryError;
		} catch (Exception e) {
			e.printStackTrace();
			mTemplateDownloadResult.setException(e);
			mWebServiceResult = WebServiceResult.WebService_Generic_Error;
		}
	}
	
	/**
	 * Works in one of two modes, chosen by the chunk parameters. Information mode returns document
	 * id, source file name and total size. Chunk mode returns one slice of a file, given by file
	 * id, start index and length. The status is preset to success and changed only on failure.
	 */
	private void retrievePdfFileChunked(){
		mTemplateDownloadResult.setGetFileWithIdChunkResult(new GetFileWithIdChunk_v3_ReturnType());
		try {
			mWebServiceResult =  WebServiceResult.FileWithIdChunk_v3;
			if(mTemplateDownloadParameters.getGetFileWithIdChunkParameters().isDocumentContentInformationNeeded()){
				// Information mode uses the template's web service, while chunk mode below uses
				// the web service stored in the chunk parameters.
				WorkstepControllerResult wscr = WorkstepControllerResult
						.FromXmlString(mTemplateDownloadParameters.getWebService().GetDocumentContentInformation_v3(
						mTemplateDownloadParameters.getTemplate().getOriginalWorkstepId(),
						mTemplateDownloadParameters.getGetFileWithIdChunkParameters().getDocRefNumber(),
						mTransactionInformationXMLString));
				mTemplateDownloadResult.setWorkstepControllerResult(wscr);
		    	if(wscr.mBaseResult == BaseResult.ok){
		    		Element elem = wscr.mOkInfo.getChild("FileInformation");
	                String documentId = elem.getChildTextTrim("DocumentId");
	                String sourceFileName = elem.getChildTextTrim("SourceFileName");
	                // The file size is parsed as a long, so sizes beyond the int range fit.
	                long fileSize = Long.parseLong(elem.getChildTextTrim("FileSize"));
	                SIGNificantLog.d("ConfigChangeAwareTemplateDownloadAsyncTask, doInBackground, GetDocumentContentInformation_v1, SourceFileName: "+sourceFileName+", DocumentId: "+documentId+", FileSize: "+fileSize);
	                mTemplateDownloadResult.getGetFileWithIdChunkResult().setDocumentId(documentId);
	                mTemplateDownloadResult.getGetFileWithIdChunkResult().setSourceFileName(sourceFileName);
	                mTemplateDownloadResult.getGetFileWithIdChunkResult().setFileSize(fileSize);
				} else {
					SIGNificantLog.e("Significant", "ConfigChangeAwareTemplateDownloadAsyncTask, doInBackground, "
							+ "GetDocumentContentInformation_v1, errorId: " + wscr.mErrorInfo.mErrorID
							+ ", Message: " + wscr.mErrorInfo.mErrorMessage, null);

					mWebServiceResult = WebServiceResult.FileWithIdChunk_v3_Error;
				}
			}
			else { 
				// Requests the byte range that starts at getStartIdx and is getLength bytes long.
				WorkstepControllerResult wscr = WorkstepControllerResult
						.FromXmlString(mTemplateDownloadParameters.getGetFileWithIdChunkParameters().getWebService().GetFileWithIdChunk_v2(
						mTemplateDownloadParameters.getGetFileWithIdChunkParameters().getFileId(),
						mTemplateDownloadParameters.getGetFileWithIdChunkParameters().getStartIdx(),
						mTemplateDownloadParameters.getGetFileWithIdChunkParameters().getLength(),
						mTransactionInformationXMLString));
			
				mTemplateDownloadResult.setWorkstepControllerResult(wscr);
				if (wscr.mBaseResult == BaseResult.ok) {
					Element elem = wscr.mOkInfo.getChild("FileChunkContainer");
	                mTemplateDownloadResult.getGetFileWithIdChunkResult().setDocumentId(elem.getChildTextTrim("DocumentId"));
	                mTemplateDownloadResult.getGetFileWithIdChunkResult().setSourceFileName(elem.getChildTextTrim("SourceFileName"));
	                // The chunk start is kept as a long and the chunk length as an int; the
	                // content is sent as Base64 text and decoded to bytes here.
	                mTemplateDownloadResult.getGetFileWithIdChunkResult().setChunkStartIndex(Long.parseLong(elem.getChildTextTrim("ChunkStartIndex")));
	                mTemplateDownloadResult.getGetFileWithIdChunkResult().setChunkLength(Integer.parseInt(elem.getChildTextTrim("ChunkLength")));
	                mTemplateDownloadResult.getGetFileWithIdChunkResult().setSourceFileContent(Base64.decode(elem.getChildTextTrim("SourceFileContent")));
				} else {
					SIGNificantLog.e("Significant", "ConfigChangeAwareTemplateDownloadAsyncTask, doInBackground, wscr.mBaseResult == BaseResult.failed, ErrorMessage: " + wscr.mErrorInfo.mErrorMessage, null);
					mWebServiceResult = WebServiceResult.FileWithIdChunk_v3_Error;
				}
			}
		} catch (OutOfMemoryException e) {
			mWebServiceResult = WebServiceResult.OutOfMemoryError;
			mTemplateDownloadResult.setException(e);
		} catch (IOException e) {
			mWebServiceResult = WebServiceResult.Network_Generic_Error;
			mTemplateDownloadResult.setException(e);
		} catch (WebServiceSoapFaultException e) {
			mWebServiceResult = WebServiceResult.WebService_Generic_Error;
			mTemplateDownloadResult.setException(e);
		} catch (XmlPullParserException e) {
			mWebServiceResult = WebServiceResult.WebService_Generic_Error;
			mTemplateDownloadResult.setException(e);
		} catch (WebServiceWrongResultException e) {
			mWebServiceResult = WebServiceResult.WebService_Wrong_Result_Error;
			mTemplateDownloadResult.setException(e);
		} catch (NtlmAuthenticationException e) {
			mWebServiceResult = WebServiceResult.ServerAuthentication_Error;
			mTemplateDownloadResult.setException(e);
		} catch (NoInternetException e) {
			mWebServiceResult = WebServiceResult.NoInternetConnection;
			mTemplateDownloadResult.setException(e);
		}
	}
	
	/**
	 * Asks for the image ids of the workstep documents in the requested image format, and stores
	 * the response, status and exception as given.
	 */
	private void retrieveDocumentImageIds(){
		GenericWorkstepControllerReturnTypeClass resultClass = AsyncMethods.getWorkstepDocumentImages_v2(mTemplateDownloadParameters.getTemplate().getOriginalWorkstepId(),mTemplateDownloadParameters.getWebService(), 
				mTemplateDownloadParameters.getImageFormat(),mTransactionInformationXMLString);
	    mTemplateDownloadResult.setWorkstepControllerResult(resultClass.getWorkstepControllerResult());
	    mWebServiceResult = resultClass.getWebServiceResult();
	    mTemplateDownloadResult.setException(resultClass.getException());
	}
	
	/**
	 * Uses the image download parameters, which hold their own web service, rather than the
	 * template's web service.
	 */
	private void retrieveDocumentImage(){
		GenericWebServiceAsyncTaskReturnType result = AsyncMethods.RetrieveSinglePagePNG(mTemplateDownloadParameters.getImageDownloadParameters());
		//TODO: further nullchecks...
		mWebServiceResult = result.getResult();
		mTemplateDownloadResult.setException(result.getException());
	}

	/**
	 * Builds a new result, runs the single step chosen by the requested call, and stamps the
	 * result with the final status and the task id.
	 */
	@Override
	protected TemplateDownloadReturnType doInBackground(Void... params) {

		SIGNificantLog.d("ConfigChangeAwareTemplateDownloadAsyncTask, doInBackground, id= " + mTaskID
				+ ", webservicecall= " + mLastWebServiceCall);

		// With no parameters or no listener, no call is made, and the returned result holds only
		// an unknown-error status and the task id.
		if (mTemplateDownloadParameters == null || mListener == null) {
			mTemplateDownloadResult = new TemplateDownloadReturnType(WebServiceResult.WebService_Unknown_Error);
			mTemplateDownloadResult.setTaskID(mTaskID);
			return mTemplateDownloadResult;
		}

		mTemplateDownloadResult = new TemplateDownloadReturnType();
		mTemplateDownloadResult.setTaskID(mTaskID);

		// Recorded so that logs and clone know which call this run made.
		mLastWebServiceCall = mTemplateDownloadParameters.getWebServiceToCall();

		// Call types with no case run no step, and the result then carries whatever
		// mWebServiceResult already holds.
		switch (mLastWebServiceCall) {
			case GetWorkstepInformation_v2:
				retrieveWorkstepInformation();
				break;
			case GetOriginalWorkstepConfiguration_v1:
				retrieveOriginalWorkstepConfiguration();
				break;
			case GetDocumentContent_v3:
				retrievePdfFiles();
				break;
			case GetFileWithIdChunk_v3:
				retrievePdfFileChunked();
				break;
			case GetWorkstepDocumentImages_v2:
				retrieveDocumentImageIds();
				break;
			case RetrievePagePNG:
				retrieveDocumentImage();
				break;
		}
		mTemplateDownloadResult.setResult(mWebServiceResult );
		return mTemplateDownloadResult;
	}

	/**
	 * Hands the result to the listener on the UI thread; the result object is the same one
	 * doInBackground filled.
	 */
	@Override
	protected void onPostExecute(TemplateDownloadReturnType result) {
		super.onPostExecute(result);

		SIGNificantLog.d("ConfigChangeAwareTemplateDownloadAsyncTask, onPostExecute, id= " + mTaskID
				+ ", webserviceresult= " + result.getResult() );

		// A listener detached during a configuration change receives nothing here.
		if (mListener != null) {
			mListener.handleTemplateDownloadAsyncTaskResult(mTemplateDownloadResult);
		}
	}

	/**
	 * Nothing remains to clean up once the result has been delivered.
	 */
	@Override
	public void onPostFinished() {

	}

	/**
	 * Chooses the web service the task talks to: the chunk parameters' one first, then the image
	 * parameters' one, and otherwise the template's.
	 */
	@Override
	public WebService getWebService() {
		if(mTemplateDownloadParameters.getGetFileWithIdChunkParameters() != null){
			return mTemplateDownloadParameters.getGetFileWithIdChunkParameters().getWebService();
		}
		if(mTemplateDownloadParameters.getImageDownloadParameters() !=null){
			return mTemplateDownloadParameters.getImageDownloadParameters().getWebService();
		}
		return mTemplateDownloadParameters.getWebService();
	}

	// Speichert das vom Webservice zurückgelieferte bearbeitbare XML
	boolean saveWorkstepInformation(String xml) {
		// Overwrites workstepInformation.xml in the template directory. Returns false for null XML
		// or any exception while writing, and closes the writer in every case.
		boolean bSuccessfullySaved;

		if (xml == null) {
			return false;
		}
		FileWriter fw = null;

		bSuccessfullySaved = false;
		File filename = new File(mTemplateDownloadParameters.getTemplate().getTemplateDirectory() + File.separator
				+ WORKSTEP_INFORMATION_FILENAME);
		try {
			// The false flag truncates the file rather than appending, so an old file is replaced
			// completely.
			fw = new FileWriter(filename, false);
			fw.write(xml);

			bSuccessfullySaved = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			GeneralUtils.closeQuietly(fw);
		}

		return bSuccessfullySaved;
	}

	boolean saveOriginalWorkstepConfiguration(String xml) {
		// Works like saveWorkstepInformation but writes originalWorkstepConfiguration.xml; null
		// XML or any write error gives false.
		boolean bSuccessfullySaved;

		if (xml == null) {
			return false;
		}
		FileWriter fw = null;

		bSuccessfullySaved = false;
		File filename = new File(mTemplateDownloadParameters.getTemplate().getTemplateDirectory() + File.separator
				+ WORKSTEP_CONFIGURATION_FILENAME);
		try {
			fw = new FileWriter(filename, false);
			fw.write(xml);

			bSuccessfullySaved = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			GeneralUtils.closeQuietly(fw);
		}

		return bSuccessfullySaved;
	}

}
