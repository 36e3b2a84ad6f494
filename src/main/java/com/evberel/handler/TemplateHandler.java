package com.evberel.handler;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Environment;

import com.evberel.crypto.EncryptedSerialization;
import com.evberel.enums.EditMode;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.CheckString;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.XmlHandling;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.picture.PictureRectangle;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.template.Template;
import com.evberel.template.TemplateDefinition;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareTemplateDownloadAsyncTask;
import com.evberel.webservice.thread.ImageDownloadParameters;
import com.evberel.webservice.thread.TemplateDownloadParameters;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.ClientLicenseInformation;
import com.evberel.workstepcontroller.PictureAnnotationConfiguration;
import com.evberel.workstepcontroller.ReadingTask;
import com.evberel.workstepcontroller.Sig;
import com.evberel.workstepcontroller.SignatureTemplate;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepTasks;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;

public class TemplateHandler {

    /**
     * Keyed by template name. It is null until createTemplatesListFromFileSystem runs and again
     * after onDestroy.
     */
    public static Bundle sTemplatesList;

    private static final String XmlName = "name";
    private static final String XmlWorkstepID = "workstepID";
    private static final String XmlBulkloading = "Bulkloading";
    private static final String XmlTemplates = "Templates";
    private static final String XmlTemplate = "Template";

    /**
     * Required name of the bulk load XML root element.
     */
    static final String XmlRootNode = "SIGNificantControl";


    /**
     * Create a workstep from a template.
     */
    public static void createTemplateBasedWorkstep(String templateId, String workstepName, Bundle formFieldValues) {
        TemplateDefinition templateDef = TemplateDefinition.useTemplate(templateId, workstepName);
        templateDef.setFormFieldValues(formFieldValues);

        createDocumentFromTemplateDefinition(templateDef);
    }


    /**
     * Loads the templates defined in a bulk load XML file.
     *
     * @param templateDefinitionXmlFilePath will load templates based on this XML definition
     **/
    public static void processTemplateDefinitionXml(String templateDefinitionXmlFilePath) {
        // Templates are not supported in the standalone app; the call does nothing.
        if (AppContext.isStandaloneApp()) {
            return;
        }

        Document mSignificantControlXmlDoc;
        SAXBuilder builder = new SAXBuilder();
        // do not resolve external entities of the (externally supplied) file
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        try {
            // parse XML
            mSignificantControlXmlDoc = builder.build(templateDefinitionXmlFilePath);
            SIGNificantLog.d("processTemplateDefinitionXml, significant control file parsed.");
        } catch (JDOMException | IOException e) {
            // A parse failure shows a dialog and loads nothing.
            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.INVALID_BULKLOADFILE_ERROR);

            e.printStackTrace();
            return;
        }

        // get templates from xml
        getTemplatesFromBulkLoadXml(mSignificantControlXmlDoc.getRootElement());
    }


    /**
     * Maps template id to name and returns null when standalone. Equal ids keep one entry.
     */
    public static HashMap<String, String> getTemplateListAsHashMap() {
        if (AppContext.isStandaloneApp()) {
            return null;
        }

        HashMap<String, String> result = new HashMap<>();
        if (sTemplatesList != null) {
            for (String key : sTemplatesList.keySet()) {
                Template foundTemplate = sTemplatesList.getParcelable(key);
                if (foundTemplate != null) {
                    result.put(foundTemplate.getId(), foundTemplate.getName());
                }

            }
        }

        return result;
    }


    /**
     * Returns false for a wrong or empty root, a Bulkloading without server, or one without any
     * Template element.
     */
    @SuppressWarnings("unchecked")
    static boolean getTemplatesFromBulkLoadXml(Element RootElm) {
        if (AppContext.isStandaloneApp()) {
            return false;
        }

        if (!RootElm.getName().equals(XmlRootNode)) {
            SIGNificantLog.e("Significant", "getTemplatesFromBulkLoadXml, wrong root node " + RootElm.getName() + "!", null);
            return false;
        }

        if (RootElm.getChildren().isEmpty()) {
            SIGNificantLog.e("Significant", "getTemplatesFromBulkLoadXml, empty root node " + RootElm.getName() + "!", null);
            return false;
        }

        List<Element> current;
        String host;
        String protocol;
        String portStr;
        String path;
        int port;

        current = (RootElm.getChildren(XmlBulkloading));
        if (current == null) {
            return false;
        }

        // With no Bulkloading children the loop does not run and true is returned.
        for (Element BulkElement : current) {
            host = BulkElement.getAttributeValue("server");
            protocol = BulkElement.getAttributeValue("protocol");
            portStr = BulkElement.getAttributeValue("port");
            // Port stays 0 when the attribute is missing, empty or not an integer.
            port = 0;
            if (portStr != null && !portStr.isEmpty()) {
                try {
                    port = Integer.parseInt(portStr);
                } catch (Exception err) {
                    port = 0;
                }
            }
            path = BulkElement.getAttributeValue("path");

            SIGNificantLog.d("getTemplatesFromBulkLoadXml, server: " + host + ", port: " + portStr + ", protocol: " + protocol + ", path: " + path);

            // A missing host ends processing of the whole file with false. Templates from earlier
            // Bulkloading elements have already been queued by then.
            if (host == null || host.trim().length() == 0) {
                return false;
            }

            if (protocol == null || protocol.trim().length() == 0) {
                // Protocol defaults to http when missing or blank.
                protocol = "http";
            }

            List<Element> wrappedTemplateItems = null;
            List<Element> directTemplateItems = null;

            // look for template list child node
            Element els = BulkElement.getChild(XmlTemplates);
            if (els != null) {
                wrappedTemplateItems = els.getChildren(XmlTemplate);
            }

            // look for template child node
            directTemplateItems = BulkElement.getChildren(XmlTemplate);

            // Template elements are accepted both inside a Templates wrapper and directly under
            // Bulkloading. An element with neither ends processing with false.
            if ((wrappedTemplateItems == null || wrappedTemplateItems.isEmpty()) && (directTemplateItems == null || directTemplateItems.isEmpty())) {
                return false;
            }

            // Each call runs processTemplatesFromIntent on its own. A Bulkloading element with
            // both a Templates list and direct Template children can therefore start two
            // downloads, one per batch.
            processTemplateElements(wrappedTemplateItems, host, port, protocol, path);
            processTemplateElements(directTemplateItems, host, port, protocol, path);
        }

        return true;
    }


    /**
     * A null list is ignored. Missing name or workstepID attributes stay null here and are
     * rejected in processTemplatesFromIntent.
     */
    @SuppressWarnings("unchecked")
    private static void processTemplateElements(List<Element> templateItems, String host, int port, String protocol, String path) {
        if (templateItems == null) {
            return;
        }

        String workstepId;
        String name;

        // collect entries
        ArrayList<TemplateDefinition> templateDefinitions = new ArrayList<>();

        for (int i = 0; i < templateItems.size(); i++) {
            Element tmpNode = templateItems.get(i);
            workstepId = tmpNode.getAttributeValue(XmlWorkstepID);
            name = tmpNode.getAttributeValue(XmlName);
            templateDefinitions.add(new TemplateDefinition(protocol, host, port, path, workstepId, name));

            SIGNificantLog.d("getTemplatesFromBulkLoadXml, workstep id: " + workstepId);
        }

        // load all templates defined in bulk load XML
        processTemplatesFromIntent(templateDefinitions);
    }

    /**
     * Process the templates based on a list of TemplateDefinitions, where each defines a single template.
     * Templates already in the list with the same name will be overwritten!
     */
    public static void processTemplatesFromIntent(ArrayList<TemplateDefinition> templateDefinitions) {
        // Definitions with useTemplate unset are downloaded from the server; the others create a
        // document from an already stored template.
        if (AppContext.isStandaloneApp()) {
            return;
        }

        if (templateDefinitions == null) {
            return;
        }

        TemplateDefinition templateDef;

        if (sTemplatesList == null) {
            // Loads the stored templates first, so removeTemplate and putParcelable below have a
            // list to work on.
            createTemplatesListFromFileSystem();
        }

        String host;
        String workstepName;
        Template template;
        // Only the first valid download definition starts a download here; the others are just put
        // into the list. loadNextTemplate later starts the next template that is not completely
        // loaded.
        boolean templatesLoading = false; // set once the first template download has been started
        boolean success = true;
        boolean templatesCreating = false;

        // go through list of template definitions and load each, one by one
        for (int j = 0; j < templateDefinitions.size(); j++) {
            templateDef = templateDefinitions.get(j);

            // template is to be downloaded from the server
            if (!templateDef.getUseTemplate()) {
                host = CheckString.createUrlPre(templateDef.getProtocol(), templateDef.getServer(), templateDef.getPort(), templateDef.getPath());

                if (templateDef.getTemplateName() == null || templateDef.getTemplateName().length() == 0 ||
                    templateDef.getWorkstepId() == null || templateDef.getWorkstepId().length() == 0 ||
                    host == null || host.length() == 0) {
                    SIGNificantLog.e("Significant", "DocumentImage, processTemplatesFromIntent: error - 1 or more parameter missing", null);
                    success = false;
                    continue;
                }

                // remove existing template with same name, including its files, and update the navigation drawer
                // can't be done after putting new template into list below, since it removes the template from the list if exists
                removeTemplate(templateDef.getTemplateName());

                // create Template reference object which can hold the def and state of the template
                template = new Template();

                template.setName(templateDef.getTemplateName());
                template.setOriginalWorkstepId(templateDef.getWorkstepId());
                // save current workstep label of loaded workstep
                workstepName = AppContext.mResources.getString(R.string.unknown_item);

                // if current workstep already loaded, extend the template w original goodies of workstep for when we save it
                if (WorkstepDocumentHandler.mWorkstepDocument != null) {
                    WorkstepDocument currentWs = WorkstepDocumentHandler.mWorkstepDocument;

                    if (currentWs.mWorkstepName != null) {
                        workstepName = currentWs.mWorkstepName;
                    }

                    // in case of envelope, we memorize the envelope names to match later
                    // the templates to the envelope and their signatures
                    if (currentWs.hasEnvelopes()) {
                        template.setEnvelopeNames(WorkstepDocumentHandler.mWorkstepDocument.getEnvelopeNames());
                    }
                }
                template.setOriginalWorkstepName(workstepName);

                template.setUrlPre(host);
                template.setPDFDocument(new PDFDocument(template.getTemplateDirectory()));
                // set DPI of pdf image requests for current template
                template.setDPI(Float.valueOf(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_gfx_resolution), AppContext.mResources.getString(R.string.pref_default_gfx_resolution))));

                // add to list of all templates
                sTemplatesList.putParcelable(template.getName(), template);

                // download only the first template from server, the others follow one by one
                if (!templatesLoading) {
                    loadTemplateFromServer(template);

                    templatesLoading = true;
                }

                continue;
            }

            // case when use template flag was set in intent, this means template can be used on user request
            if (templateDef.getTemplateName() == null || templateDef.getTemplateName().length() == 0) {
                SIGNificantLog.e("Significant", "DocumentImage, processTemplatesFromIntent: error - templateName missing", null);
                success = false;
                continue;
            }

            // The named template must already be in the list. The document is created and shown at
            // once, without any download.
            createDocumentFromTemplateDefinition(templateDef);

            templatesCreating = true;
        }

        // finish document image if neither a download nor a document creation was triggered
        if (!templatesLoading && !templatesCreating) {
            DocumentImage.finishAfterIntentProcessed(success);
        }
    }

    /**
     * Initial template loading from local file system instead of network.
     * Iterates over the subdirectories of the template directory to get the single template files.
     */
    public static void createTemplatesListFromFileSystem() {
        // Rebuilds the list from disk, dropping any entries held only in memory.
        if (AppContext.isStandaloneApp())
            return;

        Template template;

        // create list if not yet there
        if (sTemplatesList == null) {
            sTemplatesList = new Bundle();
        }
        // otherwise, clear it
        else {
            sTemplatesList.clear();
        }

        File f = AbsoluteFile.getAbsoluteInternalAppDirPath2TemplateDir();
        if (f.exists()) {
            for (File file : f.listFiles()) {
                // Every subdirectory is expected to hold a file named "template". Unreadable
                // entries are skipped, and for equal names the one listed last wins.
                template = loadTemplateFromFile(new File(file.getAbsoluteFile() + File.separator + "template"));
                if (template != null) {
                    sTemplatesList.putParcelable(template.getName(), template);
                }
            }
        }
    }

    /**
     * Get a workstep document created from a template using whole URL definition with DPI & co. All infos contained in template need to be copied into
     * the document, w background image, so that this document is displayable on its own w/o the template.
     * At the end, the document is loaded to the screen.
     */
    static void createDocumentFromTemplateDefinition(TemplateDefinition templateDef) {
        // Steps run in order: read workstep information, copy images, copy the PDF, patch and
        // parse the configuration, then register and show the document. Any failure shows a dialog
        // and returns before the document is added to any list.
        if (AppContext.isStandaloneApp()) {
            return;
        }

        if (templateDef == null) {
            SIGNificantLog.e("Significant", "DocumentImage, createDocumentFromTemplate: error - TemplateDefinition is null!", null);

            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TEMPLATE_NULL);

            return;
        }

        // Getting the Template from the list of previously downloaded templates and getting the formFieldValues from the templateDef
        String templateName = templateDef.getTemplateName();
        // Loads the stored templates first if the list has not been created yet.
        if (sTemplatesList == null) {
            createTemplatesListFromFileSystem();
        }
        Template template = sTemplatesList.getParcelable(templateName);
        Bundle formFieldValues = templateDef.getFormFieldValues();

        if (template == null) {
            Bundle dialogArgs = new Bundle();
            dialogArgs.putString("TEMPLATE_NOT_FOUND_TEMPLATE_NAME", templateName);

            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TEMPLATE_NOT_FOUND, dialogArgs);
            return;
        }

        // Server settings in the definition override the template's stored URL prefix. The stored
        // prefix is used only when createUrlPre returns null.
        String urlPreOverride = CheckString.createUrlPre(templateDef.getProtocol(), templateDef.getServer(), templateDef.getPort(), templateDef.getPath());
        if (urlPreOverride == null) {
            urlPreOverride = template.getUrlPre();
        }

        SIGNificantLog.d("DocumentImage, createDocumentFromTemplate: creating document from template " + templateName);

        // A random UUID gives every creation its own workstep id and directory, so one template
        // can produce many documents.
        WorkstepDocument workstepDocument = new WorkstepDocument("template_" + GeneralUtils.generateRandomUUIDString());
        workstepDocument.mPageIndex = 0;
        workstepDocument.mDocRefNumber = 1;
        workstepDocument.mGetAllImageDocIds = true;
        workstepDocument.mURLpre = urlPreOverride;
        workstepDocument.mHasAnyImageDocIdLoaded = true;
        workstepDocument.mImagesDownloadCompleted = true;
        workstepDocument.mIsUploadedAndConverted = true;
        // transfer DPI from template
        workstepDocument.setDefaultDocumentDPI(template.getDPI());

        // read workstep information from template folder
        FileInputStream fisWorkstepInformation = null;
        Element doc;
        try {
            String workstepInformationFilePath = template.getTemplateDirectory() + File.separator + "workstepInformation.xml";
            fisWorkstepInformation = new FileInputStream(workstepInformationFilePath);
            doc = XmlHandling.LoadXmlConfigFromFile(fisWorkstepInformation);
        } catch (Exception err) {
            // error while reading from template directory, show dialog
            SIGNificantLog.e("Significant", "DocumentImage, createDocumentFromTemplate: Error reading file: " + err.toString(), err);
            Bundle dialogArgs = new Bundle();
            dialogArgs.putString("TEMPLATE_INVALID_TEMPLATE_NAME", templateName);

            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TEMPLATE_INVALID, dialogArgs);
            return;
        } finally {
            GeneralUtils.closeQuietly(fisWorkstepInformation);
        }

        // copy images from template folder to workstep folder
        workstepDocument.mBitmapRefVector = new Vector<>();
        File directoryWorkstepFile = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument.getWorkstepId());
        // on creation of the workstep new directory for workstep is needed
        directoryWorkstepFile.mkdir();

        // copy bitmaps of the template, as well as their references in workstep document
        for (BitmapReference refFrom : template.getBitmapRefVector()) {
            File srcFile = new File(refFrom.getPath2File());
            File dstFile = new File(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument.getWorkstepId()) + File.separator + srcFile.getName());

            try {
                FileHandler.copyUsingGoogleCommonLibrary(srcFile, dstFile);
            } catch (Exception copyErr) {
                // error while copying from template directory to workstep directory, show dialog
                SIGNificantLog.e("Significant", "DocumentImage, createDocumentFromTemplate: Error while copying images: " + copyErr.toString(), copyErr);
                Bundle dialogArgs = new Bundle();
                dialogArgs.putString("TEMPLATE_INVALID_TEMPLATE_NAME", templateName);

                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TEMPLATE_INVALID, dialogArgs);
                return;
            }

            // create new ImageRef
            BitmapReference bitmapRef = new BitmapReference();
            bitmapRef.setCached2Disk(refFrom.isCached2Disk());
            // create new document ID
            bitmapRef.setDocId("template_" + refFrom.getDocId());
            bitmapRef.setPath2File(dstFile.getAbsolutePath());
            bitmapRef.setDPI(refFrom.getDPI());
            workstepDocument.mBitmapRefVector.add(bitmapRef);
        }

        // create PDF
        File dstFile = null;

        String defaultPdfName = null;
        String pdfName = null;
        if (templateDef.getWorkstepName() != null && !templateDef.getWorkstepName().trim().equals("")) {
            defaultPdfName = templateDef.getWorkstepName().trim();
        }

        if (defaultPdfName == null || defaultPdfName.trim().equals("")) {
            // Fallback name in whole seconds. For example, 1234567 ms gives "document_1234".
            defaultPdfName = "document_" + System.currentTimeMillis() / 1000L;
        }
        // Invalid file name characters are replaced only in the file name. defaultPdfName stays
        // unsanitized and is used below as the workstep label and for patching the configuration.
        pdfName = CheckString.replaceInvalidFilenameString(defaultPdfName) + ".pdf";

        try {
            // case for envelopes: multiple pdfs
            if (template.isEnvelopeTemplate()) {
                // Envelope PDFs keep their own sanitized file names; pdfName applies only to the
                // single-PDF case.
                workstepDocument.mPDFDocuments = new ArrayList<>();

                for (PDFDocument docEnvelope : template.getPDFDocuments()) {
                    String nameDocumentEnvelope = CheckString.replaceInvalidFilenameString(docEnvelope.getFileNameOnly());
                    dstFile = new File(directoryWorkstepFile, nameDocumentEnvelope);
                    // copy each file and associate it to the WorkstepDocument
                    FileHandler.copyUsingGoogleCommonLibrary(new File(docEnvelope.getFilewithAbsolutePath()), dstFile);
                    PDFDocument document = new PDFDocument(directoryWorkstepFile.getAbsolutePath(), nameDocumentEnvelope);
                    document.setFilePathOnly(directoryWorkstepFile.getAbsolutePath());
                    document.setIsPartOfEnvelope(true);
                    workstepDocument.mPDFDocuments.add(document);
                }
            } else {
                dstFile = new File(directoryWorkstepFile, pdfName);
                // copy pdf and associate it to the WorkstepDocument
                FileHandler.copyUsingGoogleCommonLibrary(new File(template.getPDFDocument().getFilewithAbsolutePath()), dstFile);
                workstepDocument.mPDFDocument = new PDFDocument(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + FileHandler.sPublicsigdatafolder, pdfName);
                workstepDocument.getDocument().setFilePathOnly(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + FileHandler.sPublicsigdatafolder);
            }
        } catch (Exception copyPdfErr) {
            // error while copying from template directory to workstep directory, show dialog
            SIGNificantLog.e("Significant", "DocumentImage, createDocumentFromTemplate: Error while copying pdf: " + copyPdfErr.toString(), copyPdfErr);
            Bundle dialogArgs = new Bundle();
            dialogArgs.putString("TEMPLATE_INVALID_TEMPLATE_NAME", templateName);

            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TEMPLATE_INVALID, dialogArgs);
            return;
        }

        // copy workstepConfiguration from template folder to workstep folder
        File srcFile = new File(template.getTemplateDirectory() + File.separator + "originalWorkstepConfiguration.xml");
        File dstFileWorkstepConfiguration = new File(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument.getWorkstepId()) + File.separator + srcFile.getName());

        // reading and parsing the workstep configuration
        FileInputStream fis = null;
        Element docWsConf;
        try {
            // Fill in the formFieldValues (coming from the template definition) into the new workstep
            XmlHandling.patchTemplateXml(formFieldValues, AppContext.getDocumentImage().getClass().getClassLoader(), srcFile, dstFileWorkstepConfiguration, defaultPdfName, templateDef.getNewTime2Live());
            fis = new FileInputStream(dstFileWorkstepConfiguration);
            docWsConf = XmlHandling.LoadXmlConfigFromFile(fis);
        } catch (Exception copyWorkstepConfErr) {
            // error while copying from template directory to workstep directory, show dialog
            SIGNificantLog.e("Significant", "DocumentImage, createDocumentFromTemplate: Error while copying workstep configuration: " + copyWorkstepConfErr.toString(), copyWorkstepConfErr);
            Bundle dialogArgs = new Bundle();
            dialogArgs.putString("TEMPLATE_INVALID_TEMPLATE_NAME", templateName);

            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TEMPLATE_INVALID, dialogArgs);
            return;
        } finally {
            GeneralUtils.closeQuietly(fis);
        }

        try {
            // Built from the template's workstepInformation.xml. The configuration elements below
            // then overwrite tasks, signatures, pictures and reading tasks.
            WorkStepInformation workstepInformation = WorkStepInformation.FromXmlElement(doc);

            // get few items from workstepConfiguration.xml
            XPathFactory xfac = XPathFactory.instance();
            // Only the first node matched by each expression is used.
            XPathExpression<?> xPath = xfac.compile("//workstepConfiguration/Policy/WorkstepTasks");
            List<?> nodes = xPath.evaluate(docWsConf.getDocument());

            if (nodes != null && nodes.size() > 0) {
                Element parsedWsTasks = (Element) (nodes.get(0));
                workstepInformation.mPolicyInfo.mWorkstepTasks = WorkstepTasks.FromXmlElement(parsedWsTasks);

                // set states of supported tasks on client
                workstepInformation.updateTasksEnabledStates(true);
            }

            xPath = xfac.compile("//workstepConfiguration/signatureTemplate");
            nodes = xPath.evaluate(docWsConf.getDocument());
            if (nodes != null && nodes.size() > 0) {
                Element signatureTemplateElem = (Element) (nodes.get(0));
                SignatureTemplate signatureTemplate = SignatureTemplate.FromXmlElement(signatureTemplateElem);
                workstepInformation.mSignaturesInfo.mSignatures = signatureTemplate.mSignatures;
                workstepInformation.mSignaturesInfo.mPositionReferenceCorner = signatureTemplate.mPositionReferenceCorner;
            }

            xPath = xfac.compile("//workstepConfiguration/PictureAnnotationTaskInfo");
            nodes = xPath.evaluate(docWsConf.getDocument());

            if (nodes != null && nodes.size() > 0) {
                Element parsedPictureAnnotationTaskInfo = (Element) (nodes.get(0));
                workstepInformation.mPicturesInfo.mPictureAnnotationConfig = new ArrayList<>();

                List<Element> pictureConfigs = parsedPictureAnnotationTaskInfo.getChildren("PictureAnnotationConfiguration");
                if (pictureConfigs != null) {
                    for (int i = 0; i < pictureConfigs.size(); i++) {
                        workstepInformation.mPicturesInfo.mPictureAnnotationConfig.add(PictureAnnotationConfiguration.FromXmlElement(pictureConfigs.get(i), workstepInformation.mPageSizes));
                    }
                }
            }

            xPath = xfac.compile("//workstepConfiguration/ReadingTaskInfo");
            nodes = xPath.evaluate(docWsConf.getDocument());

            Element parsedReadingTaskInfo = null;
            if (nodes != null && nodes.size() > 0) {
                parsedReadingTaskInfo = (Element) nodes.get(0);
            }

            // A reading task is kept only if some ReadingTask element in the configuration has an
            // id attribute equal to its id.
            if (parsedReadingTaskInfo != null && workstepInformation.mReadingTaskInfo != null && workstepInformation.mReadingTaskInfo.getReadingTasks() != null) {
                xPath = xfac.compile("//workstepConfiguration/ReadingTaskInfo/ReadingTask");

                @SuppressWarnings("unchecked")
                List<Element> readingTasks = (List<Element>) xPath.evaluate(docWsConf.getDocument());

                // iterate over a copy, since tasks are removed from the list
                for (ReadingTask insertedTask : new ArrayList<>(workstepInformation.mReadingTaskInfo.getReadingTasks())) {
                    boolean found = false;

                    for (Element parsedReadingTask : readingTasks) {
                        Attribute att = parsedReadingTask.getAttribute("id");
                        if (insertedTask.getId().equals(att.getValue())) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        // reading task is not contained in the workstep configuration
                        workstepInformation.mReadingTaskInfo.getReadingTasks().remove(insertedTask);
                    }
                }

            }

            int timeoutInMinutes = 0;
            xPath = xfac.compile("//workstepConfiguration/WorkstepTimeToLiveInMinutes");
            nodes = xPath.evaluate(docWsConf.getDocument());
            if (nodes != null && nodes.size() > 0) {
                Element minutes = (Element) (nodes.get(0));
                // A non-numeric value throws NumberFormatException. This is not one of the two
                // caught exceptions, so it propagates to the caller.
                timeoutInMinutes = Integer.valueOf(minutes.getTextTrim());

                // the license may limit the time to live
                if (LicenseCombinationHandler.sharedInstance().reduceTimeToLive()) {
                    int maxTimeToLive = Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_timetolive_non_paying_users));

                    // A time to live of 0 means no limit. With a reduced license, both 0 and
                    // anything above the maximum become the maximum. For example, with a maximum
                    // of 60, 0 and 120 become 60 and 30 stays 30.
                    if (timeoutInMinutes == 0 || timeoutInMinutes > maxTimeToLive) {
                        SIGNificantLog.d("DocumentImage, createDocumentFromTemplateDefinition, setting timetolive for nonPayingUser to " + maxTimeToLive);
                        timeoutInMinutes = maxTimeToLive;
                    }
                }
            }

            workstepInformation.mCreationDate = new Date();
            // With 0 minutes no expiry date is set. Otherwise it is now plus the minutes, for
            // example now + 60 minutes.
            if (timeoutInMinutes != 0) {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.MINUTE, timeoutInMinutes);
                workstepInformation.mExpireDate = cal.getTime();
            }

            workstepInformation.updateFormFields(formFieldValues);
            // update workstepTitle
            workstepInformation.mWorkstepLabel = defaultPdfName;
            // copy license info from template
            ClientLicenseInformation templateLicInfo = template.getClientLicenseInformation();

            WorkstepDocumentHandler.updateWorkstepDocumentFromWorkstepInformation(workstepDocument, WebServiceResult.WorkstepDocumentCreatedFromTemplate, workstepInformation, templateLicInfo, true);

        } catch (UnsupportedWorkstepinformationException e1) {
            e1.printStackTrace();
            SIGNificantLog.e("Significant", "DocumentImage, createDocumentFromTemplate, WorkStepInformation, error: " + e1.getLocalizedMessage(), e1);
            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.UNSUPPORTED_WORKSTEPINFORMATION_ERROR);
            return;
        } catch (InvalidWorkstepinformationException e2) {
            e2.printStackTrace();
            SIGNificantLog.e("Significant", "DocumentImage, createDocumentFromTemplate, WorkStepInformation, error: " + e2.getLocalizedMessage(), e2);
            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.INVALID_WORKSTEPINFORMATION_ERROR);
            return;
        }

        // persist the workstep document
        WorkstepDocumentHandler.saveWorkstepDocument2File(workstepDocument, true);

        // inform sdk listeners of document creation
        SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentCreated(workstepDocument.getWorkstepId());

        // add to docs list of worksteps for later loading etc
        if (WorkstepDocumentHandler.mWorkstepDocumentList == null) {
            WorkstepDocumentHandler.mWorkstepDocumentList = new ArrayList<>();
        }
        WorkstepDocumentHandler.mWorkstepDocumentList.add(workstepDocument);

        // add the new Document to Folder list
        FolderHandler.sFolderList.addFolder(workstepDocument.mFolder);

        // after workstep has been created successfully, it is now the current workstep
        WorkstepDocumentHandler.mWorkstepDocument = workstepDocument;

        Action2CallAfterSyncHandler.clear();

        // set WebService object with auth in headers from current workstep
        WebService.setAuthInRequestHeaderProperties(WorkstepDocumentHandler.mWorkstepDocument.mURLpre, WorkstepDocumentHandler.mWorkstepDocument.mServerUsername, WorkstepDocumentHandler.mWorkstepDocument.mServerPassword, WorkstepDocumentHandler.mWorkstepDocument, false);
        // Replaces the shared WebService with one for the new workstep's URL.
        AppMembers.sWebService = new WebService(WorkstepDocumentHandler.mWorkstepDocument.mURLpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

        // close all editors
        WorkstepDocumentHandler.closeAllEditors(EditMode.none, false);

        // load document now to screen
        WorkstepDocumentHandler.loadWorkstepDocumentToScreen(true, false, true);

        // inform sdk listeners of document loaded to screen
        SdkEventListenerWrapper.sharedInstance().onDocumentLoadedToScreen(workstepDocument.getWorkstepId(), true);

        WorkstepDocumentHandler.saveRecentWorkstepDocumentLinkMap2File();
    }

    /**
     * Shows progress dialog 55 and queues GetWorkstepInformation_v2 for the template. The task id
     * is the name plus a suffix, e.g. "Invoice_GetWorkstepInformation_v2".
     */
    private static void loadTemplateFromServer(Template template) {
        // make sure template destination directory is there
        String templatePath = template.getTemplateDirectory();
        if (templatePath != null) {
            new File(templatePath).mkdirs();
        }

        // show progress dialog
        Bundle argsDialog = new Bundle();
        argsDialog.putString("progress_dialog_message", AppContext.mResources.getString(R.string.progressDialogDefaultMessage));
        argsDialog.putString("progress_dialog_title", String.format(AppContext.mResources.getString(R.string.progressDialogLoadTemplateTitle), template.getName()));
        argsDialog.putInt("progress_dialog_style", ProgressDialog.STYLE_SPINNER);
        argsDialog.putInt("progress_dialog_max", 100);

        AppContext.mCurrentActivity.showDialog(55, argsDialog);

        // start download thread
        ConfigChangeAwareTemplateDownloadAsyncTask loadWorkstepTask = new ConfigChangeAwareTemplateDownloadAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
        loadWorkstepTask.mTaskID = template.getName() + "_GetWorkstepInformation_v2";
        loadWorkstepTask.mTransactionInformationXMLString = new TransactionInformation(template).toXMLString();
        TemplateDownloadParameters templateDownloadParams = new TemplateDownloadParameters();
        templateDownloadParams.setTemplate(template);

        // get any unsigned adhoc rects from existing workstep with same id, and set to template download parameter, so that rects are added too
        WorkstepDocument existingWorkstepDoc = WorkstepDocumentHandler.findWorkstepDocumentByWorkstepIdOnServerOrLocal(template.getOriginalWorkstepId());
        if (existingWorkstepDoc != null) {
            templateDownloadParams.setUnsignedAdhocSignFields(Sig.signatureRectanglesToSigXmlElements(existingWorkstepDoc.getUnsignedAdhocSignRects(), existingWorkstepDoc));
            templateDownloadParams.setUncompletedAdhocPictureFields(PictureRectangle.pictureRectanglesToXmlElements(existingWorkstepDoc.getUncompletedAdhocPictureRects()));
        }

        // set WebService object with auth in headers from template
        WebService.setAuthInRequestHeaderProperties(template.getUrlPre(), template.getServerUsername(), template.getServerPassword(), null, false);
        templateDownloadParams.setWebService(new WebService(template.getUrlPre(), AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams));

        loadWorkstepTask.mTemplateDownloadParameters = templateDownloadParams;
        templateDownloadParams.setWebServiceToCall(WebServiceCall.GetWorkstepInformation_v2);

        ThreadPool.sharedInstance().enqueue(loadWorkstepTask);
    }

    static void removeTemplate(String templateName) {
        if (AppContext.isStandaloneApp()) {
            return;
        }

        // sTemplatesList must be non-null. An unknown name does nothing, and the drawer is updated
        // only when a template was removed.
        Template template = sTemplatesList.getParcelable(templateName);

        if (template != null) {
            {
                sTemplatesList.remove(templateName);
                File f = new File(template.getTemplateDirectory());
                if (f.exists()) {
                    AbsoluteFile.deleteRecursive(f);
                }
            }

            // update navigation drawer, e.g. delete from template list
            NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.TemplateList);
        }
    }

    /**
     * Removes all template files & directories and clears map of template.
     */
    public static void removeAllTemplates() {
        if (AppContext.isStandaloneApp()) {
            return;
        }

        // Clears the list and deletes the whole template directory, including templates that
        // failed to load into the list.
        sTemplatesList.clear();
        File dstFile = AbsoluteFile.getAbsoluteInternalAppDirPath2TemplateDir();
        AbsoluteFile.deleteRecursive(dstFile);

        // update navigation drawer, e.g. delete from template list
        NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.TemplateList);
    }

    /**
     * Returns null when standalone, when the file is null, missing or a directory, or when reading
     * fails. Read errors are only printed.
     */
    public static Template loadTemplateFromFile(File f) {
        boolean standaloneApp = AppContext.isStandaloneApp();

        if (standaloneApp) {
            return null;
        }

        Template template = null;
        FileInputStream fis = null;
        ObjectInputStream objectInputStream = null;

        try {

            if (f != null && f.exists() && !f.isDirectory()) {
                fis = new FileInputStream(f);
                objectInputStream = new ObjectInputStream(fis);
                try {
                    // The parent directory's name is passed along as the helper string.
                    template = (Template) EncryptedSerialization.readObject(objectInputStream, f.getParentFile().getName());
                } catch (Exception err) {
                    // failed to load
                    err.printStackTrace();
                }

            }
            else {
                return null;
            }
        } catch (Exception err) {
            err.printStackTrace();
        } finally {
            GeneralUtils.closeQuietly(objectInputStream);
            GeneralUtils.closeQuietly(fis);
        }

        return template;
    }

    /**
     * Called when download had any error (e.g. network, server).
     * That template will be removed including its image
     */
    static void onTemplateDownloadError(Template template, WebServiceResult errorCode) {
        // template must not be null. The error is reported to the SDK only when errorCode is set,
        // but the dialogs and the removal always happen.
        if (AppContext.isStandaloneApp()) {
            return;
        }

        // report the error
        if (errorCode != null) {
            SdkManager.sharedInstance().onWebServiceResultError(errorCode, WebServiceCall.GetTemplate, null, template.getOriginalWorkstepId());
        }

        // stop progress dialog
        AppContext.mCurrentActivity.removeDialog(55);
        DialogHandler.getInstance().mProgressDialog = null;

        Bundle argsDialog = new Bundle();
        argsDialog.putString("template_", template.getName());

        // Error loading template from server! name=..., hit OK to continue...
        AppContext.mCurrentActivity.showDialog(73, argsDialog);

        // remove template since was not downloaded successfully
        removeTemplate(template.getName());
    }

    /**
     * Selects the next template to be downloaded and displayed and download it
     *
     * @return is there a new template to update
     */
    static boolean loadNextTemplate() {
        if (AppContext.isStandaloneApp()) {
            return false;
        }

        boolean foundTemplateToUpdate = false;
        Template template;

        // Picks the first incomplete template in the Bundle's key order, which is not necessarily
        // the order of the definitions.
        for (String key : sTemplatesList.keySet()) {
            template = sTemplatesList.getParcelable(key);

            boolean isLoaded = false;

            if (template != null) {
                isLoaded = template.isCompletelyLoaded();

            }

            // if this template is not completely loaded yet, download it
            if (template != null && !isLoaded) {
                loadTemplateFromServer(template);

                foundTemplateToUpdate = true;
                break;
            }
        }

        if (!foundTemplateToUpdate) {
            // every template is loaded
            DocumentImage.finishAfterIntentProcessed(true);
        }
        return foundTemplateToUpdate;
    }

    /**
     * Retrieves actual image bitmap from server
     */
    @SuppressLint("NewApi")
    public static void retrievePagePNG(Template template) {
        if (template == null)
            return;

        if (template.getPageNumbers().size() <= 0) {
            return;
        }

        if (template.getOriginalWorkstepId() == null)
            return;

        // create single WebService object, not each for a single GetBitmapDocument call
        String host = template.getUrlPre();
        String username = template.getServerUsername();
        String password = template.getServerPassword();

        // auth properties are taken from the template, not from the current workstep document
        WebService.setAuthInRequestHeaderProperties(host, username, password, null, false);
        WebService webService = new WebService(template.getUrlPre(), AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

        int downloadingTasksCount = 0;
        int pageIndex = 0;

        Vector<BitmapReference> bitmaps = template.getBitmapRefVector();
        // iterate over every page of the template and retrieve the bitmap if not cached
        for (int i = 0; downloadingTasksCount < ThreadPool.sharedInstance().getMaxRunningTasks() && i < template.getPageNumbers().size(); i++, pageIndex++) {
            // only if it's not yet saved on disk, and no download thread already running
            if (!template.getBitmapRefVector().get(pageIndex).isCached2Disk() &&
                    !ThreadPool.sharedInstance().taskExists(template.getName() + "_retrievePagePng_" + String.valueOf(pageIndex))) {
                ImageDownloadParameters imageDownloadParams = new ImageDownloadParameters();
                imageDownloadParams.setWorkstepId(template.getOriginalWorkstepId());
                imageDownloadParams.setWebService(webService);
                imageDownloadParams.setTransactioninfoXMLString(new TransactionInformation(template).toXMLString());
                imageDownloadParams.setUsedGfxFormat(AppContext.mResources.getString(R.string.pref_default_gfx_quality));

                SIGNificantDataPair dataPair = template.getPageNumbers().get(i);
                // The pair key is a 1-based document reference number, hence the -1 for the list
                // index; the value is a 0-based page, hence the +1 for the server page number. For
                // example, the pair (2, 0) asks for page 1 of the second PDF.
                imageDownloadParams.setPDFDocument(template.getPDFDocuments().get(((Integer) dataPair.getKey()) - 1));
                imageDownloadParams.setBitmapReference(bitmaps.get(template.getDocumentIndexForPageIndexInDocReference((Integer) dataPair.getValue(), (Integer) dataPair.getKey())));
                imageDownloadParams.setPagenumber(((Integer) dataPair.getValue()) + 1);
                imageDownloadParams.setDocRefNumber((Integer) dataPair.getKey());
                ConfigChangeAwareTemplateDownloadAsyncTask thread = new ConfigChangeAwareTemplateDownloadAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
                thread.mTaskID = template.getName() + "_retrievePagePng_" + String.valueOf(pageIndex);
                thread.mTransactionInformationXMLString = new TransactionInformation(template).toXMLString();

                // fire in background
                thread.mTemplateDownloadParameters = new TemplateDownloadParameters();
                thread.mTemplateDownloadParameters.setImageDownloadParameters(imageDownloadParams);
                thread.mTemplateDownloadParameters.setTemplate(template);
                thread.mTemplateDownloadParameters.setWebServiceToCall(WebServiceCall.RetrievePagePNG);
                ThreadPool.sharedInstance().enqueue(thread);

                downloadingTasksCount++;
            }
        }
    }

    public static void onDestroy() {
        // processTemplatesFromIntent reloads the list from disk, but the other methods here expect
        // it to be non-null.
        sTemplatesList = null;
    }
}
