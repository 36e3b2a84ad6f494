/*
 * Parses XML into JDOM elements from strings, readers, streams and FileContainer bytes, turns
 * elements back into pretty-printed text, and writes that text to files as UTF-8. The parsers
 * return null instead of throwing when parsing fails, so callers must check the result.
 * patchTemplateXml joins these parts: it copies a template, parses the copy with
 * LoadXmlConfigFromFile, sets field values taken from a Bundle of FormFieldDefinition parcelables
 * keyed by field id, and writes the tree back with elementToString. The class holds no state
 * beyond one constant, so any method can be called on its own in any order.
 */
package com.evberel.helper;

import android.Manifest;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;

import com.evberel.handler.FileHandler;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.template.FormFieldDefinition;
import com.evberel.webservice.FileContainer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.xml.sax.InputSource;

public final class XmlHandling{
    /**
     * Standard declaration for UTF-8 XML, the same charset writeUTF8String2File encodes text with.
     */
    public final static String XML_TAG = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

    /**
     * The file is saved under the external storage root plus path. Writing goes ahead if WRITE is
     * already granted, or if READ is granted and requestWriteExternalStoragePermission returns
     * true. In every other case nothing is written.
     */
    @SuppressWarnings("unused")
    public static void stringToXmlFileWithFileName(String xml, String path, String filename) {
        // writing to external storage requires the WRITE_EXTERNAL_STORAGE
        // permission; if only READ_EXTERNAL_STORAGE is granted, write access
        // is requested
        if (!PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(AppContext.mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
            (!PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(AppContext.mContext, Manifest.permission.READ_EXTERNAL_STORAGE) ||
             !PermissionsHandler.sharedInstance().requestWriteExternalStoragePermission(AppContext.mContext))) {
            // Returns with only a warning, so the caller gets no sign that the file is missing.
            SIGNificantLog.w("XmlHandling has not saved the xml to a file, because the WRITE_EXTERNAL_STORAGE permission wasn't granted!");
            return;
        }

        // For example, path "debug" gives "<external root>/debug", and filename is later resolved
        // inside that folder.
        final String saveFolder = Environment.getExternalStorageDirectory().toString() + File.separator + path;

        SIGNificantLog.d("XmlHandling, stringToXmlFileWithFileName, saving debug file to " + saveFolder);
        File folder = new File(saveFolder);

        if (!folder.exists()) {
            // A failed mkdirs is only logged here; writeUTF8String2File checks folder.exists()
            // again and logs an error instead of writing.
            boolean result = folder.mkdirs(); // create the folder if necessary
            SIGNificantLog.d("XmlHandling, stringToXmlFileWithFileName, mkdirs ging " + result + " aus!");
        }

        writeUTF8String2File(folder, filename, xml);
        return;
    }

    @SuppressWarnings("unused")
    public static void elementToXmlFileWithFileName(Element elem, String path, String filename) {
        elementToString(elem);
    }

    /**
     * Unlike stringToXmlFileWithFileName, absolutePath is used as given and no storage permission
     * is checked.
     */
    public static void ElementToXmlFileWithAbsoultePathAndFileName(Element elem, String absolutePath, String filename) {
        String xml = elementToString(elem);

        File folder = new File(absolutePath);

        if (!folder.exists()) {
            boolean result = folder.mkdirs(); // create the folder if necessary
            SIGNificantLog.d("XmlHandling, ElementToXmlFileWithAbsoultePathAndFileName, mkdirs ging " + result + " aus!");
        }

        writeUTF8String2File(folder, filename, xml);
    }

    /**
     * Writes only when folder exists at call time. Every failure is logged and swallowed, so
     * callers cannot tell whether the file was written.
     */
    private static void writeUTF8String2File(File folder, String filename, String contentToSave) {
        if (folder.exists()) {
            try {

                // the root folder has been created, so now create the file and write
                // its contents!

                File myFile = new File(folder, filename);

                // getBytes("UTF-8") fixes the byte encoding so it matches the UTF-8 declaration,
                // whatever the platform's default charset is.
                FileHandler.writeFile(myFile, contentToSave.getBytes("UTF-8"));

                SIGNificantLog.d("XmlHandling, writeUTF8String2File, habe datei " + myFile + " gespeichert!");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                SIGNificantLog.e("Significant", "XmlHandling, writeUTF8String2File, FileNotFoundException " + folder+ "/" + filename , e);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                SIGNificantLog.e("Significant", "XmlHandling, writeUTF8String2File, UnsupportedEncodingException " + folder+ "/" + filename , e);
            } catch (IOException e) {
                e.printStackTrace();
                SIGNificantLog.e("Significant", "XmlHandling, writeUTF8String2File, IOException " + folder+ "/" + filename , e);
            }
        } else {
            SIGNificantLog.e("Significant", "XmlHandling, writeUTF8String2File, unable to create directory " + folder.toString() , null);
        }

    }

    /**
     * Appends to original a clone of each copyFrom attribute whose name is not yet there, matching
     * names case-insensitively on the name alone. Attributes that already exist keep their values.
     * For example, original [id="a"] merged with [ID="b", type="x"] gains only type="x". Clones
     * are added because a JDOM attribute can have only one parent element. Each added clone joins
     * the list that the inner loop searches, so a later duplicate name in copyFrom is skipped.
     */
    public static void mergeAttributes(List<Attribute> original, List<Attribute> copyFrom) {
        for(Attribute copy : copyFrom) {
            Attribute clone = copy.clone();
            boolean elemExists = false;
            for(Attribute orig : original) {
                if(orig.getName().equalsIgnoreCase(clone.getName())){
                    elemExists = true;
                    break;
                }
            }
            if(!elemExists) {
                original.add(clone);
            }
        }
    }

    /**
     * Parses the whole string. It returns null on a parse or read error, and otherwise returns
     * whatever FromXmlDoc yields for the document.
     */
    public static Element FromXmlString(String xmlString)
    {
    	SAXBuilder jdomBuilder = new SAXBuilder();
    	// external entities and DTDs are never loaded
    	jdomBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Element returnValue = null;
        Document jdomDoc = null;
        try
        {
        	// Creates a document from the xml-content
        	jdomDoc = jdomBuilder.build(new StringReader(xmlString));
        }
        catch (JDOMException e)
        {
            e.printStackTrace();
            return returnValue;
        }
    	catch (IOException e)
    	{
            e.printStackTrace();
            return returnValue;
        }
    	
    	return FromXmlDoc(jdomDoc);
    }

    /**
     * Any exception is turned into a null result, including a null xmlDoc (NullPointerException at
     * getRootElement) and the JDOMException thrown when no proper root element is found.
     */
    public static Element FromXmlDoc (Document xmlDoc)
    {
    	Element returnValue = null;
    	try
        {
            // Gets the rootelement of the document
            Element rootElement = xmlDoc.getRootElement();
            // checks, if we have a valid root element
            if (rootElement == null || !rootElement.isRootElement())
            { 
            	throw new JDOMException("Parsing DeviceInformationXml: wrong or no root element found"); 
            }
            return rootElement;
        }
        catch (Exception e)
        {
            // no valid root element could be obtained from the document
            e.printStackTrace();
            return returnValue;
        }

    }
    
    /**
     * Unlike FromXmlString, the root element is returned without the FromXmlDoc check. Null means
     * the reader could not be parsed.
     */
    public static Element LoadXmlFromFile(StringReader file)
    {
        SAXBuilder jdomBuilder = new SAXBuilder();
        // external entities and DTDs are never loaded
        jdomBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Element returnValue = null;
        Document jdomDoc = null;

        try
        {
        	// Creates a document from the stream
            jdomDoc = jdomBuilder.build(file);
        }
        catch (JDOMException ex)
        {
            ex.printStackTrace();
            return returnValue;
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            return returnValue;
        }

        // Gets the rootelement of the document
        returnValue = jdomDoc.getRootElement();
        return returnValue;	
    }

    /**
     * Overload that exists only to forward to LoadXmlConfigFromFile.
     */
    public static Element LoadXmlFromFile(InputStream inputStream){
        return LoadXmlConfigFromFile(inputStream);
    }

    /**
     * The stream is not closed here; patchTemplateXml closes its own stream after the call.
     */
    public static Element LoadXmlConfigFromFile(InputStream inputStream)
    {
        SAXBuilder jdomBuilder = new SAXBuilder();
        // external entities and DTDs are never loaded
        jdomBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Element returnValue = null;
        Document jdomDoc = null;

        try
        {
            // Creates a document from the stream
            jdomDoc = jdomBuilder.build(inputStream);
        }
        catch (JDOMException ex)
        {
            ex.printStackTrace();
            return returnValue;
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            return returnValue;
        }

        // Gets the rootelement of the document
        returnValue = jdomDoc.getRootElement();
        return returnValue;
    }

    /**
     * A null container or bytes that cannot be parsed give null. A parsed document also goes
     * through the root-element check in FromXmlDoc.
     */
    public static Element LoadXmlFromFilecontainer(FileContainer fileContainer)
    {
        Element returnValue = null;
        if(fileContainer==null){
            return returnValue;
        }
    	SAXBuilder jdomBuilder = new SAXBuilder();
    	// external entities and DTDs are never loaded
    	jdomBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Document jdomDoc = null;

        try
        {
            // Creates a document from the stream
            InputStream stream = new ByteArrayInputStream(fileContainer.getSourceFileContent());
            jdomDoc = jdomBuilder.build(stream);
            returnValue = FromXmlDoc(jdomDoc);
        }
        catch (JDOMException ex)
        {
            ex.printStackTrace();
            return returnValue;
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            return returnValue;
        }
        return returnValue;
    }

    /**
     * Uses pretty format, which indents and trims whitespace. A null element gives null, not an
     * empty string.
     */
    public static String elementToString(Element el){
        if(el==null){
            return null;
        }
        XMLOutputter xmlOutputter = new XMLOutputter();
        xmlOutputter.setFormat(Format.getPrettyFormat());
        return xmlOutputter.outputString(el);
    }

    /**
     * Serializes each element of the list in order into one pretty-printed string.
     */
    public static String elementsToString(ArrayList<Element>el){
        if(el==null){
            return null;
        }
        XMLOutputter xmlOutputter = new XMLOutputter();
        xmlOutputter.setFormat(Format.getPrettyFormat());
        return xmlOutputter.outputString(el);
    }

    /**
     * Every failure falls back to defaultValue: a stream that cannot be parsed (null element), a
     * missing WorkstepTimeToLiveInMinutes child, or text that is not an integer. For example, " 30
     * " is trimmed and parsed to 30, while "abc" throws NumberFormatException and yields
     * defaultValue.
     */
    public static int getTimeToLiveFromConfigXML(InputStream configXMLStream, int defaultValue){
        int time_to_live = defaultValue;
        Element el = null;
        try {
            el = XmlHandling.LoadXmlConfigFromFile(configXMLStream);
            time_to_live = Integer.valueOf(el.getChild("WorkstepTimeToLiveInMinutes").getTextTrim());
        } catch (Exception e) {
            SIGNificantLog.e("Significant", "DocumentImage, getTimeToLiveFromConfigXML: " + "Error reading file: " + e.toString(), e);
        }
        return time_to_live;
    }

    /**
     * The original template is only read. Each call copies it over the working file first, so
     * edits always start from the template and never build on an earlier patch.
     */
    public static void patchTemplateXml(Bundle forms, ClassLoader mClassLoader, File mdp4XmlPathOriginal, File mdp4XmlPathWorking, String newLabel, int newTimeToLive) throws Exception {
        FileHandler.copyUsingGoogleCommonLibrary(mdp4XmlPathOriginal, mdp4XmlPathWorking);
        // read the mdpXml
        InputStream document_in = new FileInputStream(mdp4XmlPathWorking);
        Element xml2Modify = XmlHandling.LoadXmlConfigFromFile(document_in);
        document_in.close();
        // Stops with JDOMException when parsing failed, so the null check below always passes.
        if(xml2Modify==null){
            throw new JDOMException("patchTemplateXml: unable to parse " + mdp4XmlPathWorking);
        }

        // The Bundle needs the app's class loader so getParcelable can rebuild FormFieldDefinition
        // objects from their parceled form.
        forms.setClassLoader(mClassLoader);
        if(xml2Modify!=null){

            // The label is changed only when the template has a WorkstepLabel element and newLabel
            // is not null.
            Element workstepNameElem = xml2Modify.getChild("WorkstepLabel");
            if(workstepNameElem != null){
                if(newLabel != null) {
                    workstepNameElem.setText(newLabel);
                }
            }
            // A negative newTimeToLive keeps the template's value; zero is written like any other
            // value.
            if(newTimeToLive>=0){
                Element timeToLiveElem = xml2Modify.getChild("WorkstepTimeToLiveInMinutes");
                if(timeToLiveElem!=null){
                    timeToLiveElem.setText(Integer.toString(newTimeToLive));
                }
            }

            Element pdfForms = xml2Modify.getChild("pdfForms");
            if(pdfForms != null){
                List<Element> pdfFormsGroups = pdfForms.getChildren("pdfFormsGroup");
                if(pdfFormsGroups != null){
                    // Each child of a pdfFormsGroup is one form field. Fields without an id
                    // attribute, or with no Bundle entry under that id, are left as they are.
                    for(Element formPartElem : pdfFormsGroups){
                        List<Element> xmlFields =  formPartElem.getChildren();
                        for(Element currentXMLField : xmlFields){
                            String formFieldId = currentXMLField.getAttributeValue("id");

                            if(formFieldId!=null){
                                Parcelable customParcelable = forms.getParcelable(formFieldId);
                                if(customParcelable==null){
                                    continue;
                                }
                                // Exact class comparison, so a subclass of FormFieldDefinition is
                                // skipped, not applied.
                                if(customParcelable.getClass()==FormFieldDefinition.class){
                                    FormFieldDefinition currentFormElement = (FormFieldDefinition) customParcelable;

                                    Element xmlReadOnlyField = currentXMLField.getChild("isReadonly");
                                    if(xmlReadOnlyField!=null){
                                        xmlReadOnlyField.setText(currentFormElement.getReadOnly() ? "1" : "0");
                                    }

                                    // The field type comes from the element name, compared
                                    // case-insensitively. Names other than the five handled here
                                    // only get the isReadonly update.
                                    if(currentXMLField.getName().equalsIgnoreCase("textBox")) {
                                        Element xmlTextField = currentXMLField.getChild("value");
                                        if (xmlTextField != null) {
                                            xmlTextField.setText(currentFormElement.getValue());
                                        }
                                    }
                                    else if(currentXMLField.getName().equalsIgnoreCase("checkBox")){
                                        Element xmlSelectField = currentXMLField.getChild("isChecked");
                                        xmlSelectField.setText(currentFormElement.getValue());
                                    }
                                    else if(currentXMLField.getName().equalsIgnoreCase("radioButton")){
                                        // Before this button's isChecked is set, every radioButton
                                        // with the same trimmed groupName in the same
                                        // pdfFormsGroup is unchecked and given this entry's
                                        // read-only flag. This reset repeats for each button of
                                        // the group that has a Bundle entry, so entries take
                                        // effect in document order and the last one processed
                                        // fixes the final state of the group.
                                        String radioButtonGroupName = currentXMLField.getChildTextTrim("groupName");
                                        boolean gotRadioButtonGroupName = (radioButtonGroupName!=null && !radioButtonGroupName.equals(""));
                                        if(gotRadioButtonGroupName){
                                            for(Element radioButton : xmlFields){
                                                if(radioButton.getName().equalsIgnoreCase("radioButton")) {
                                                    String radioButtonSearchName = radioButton.getChildTextTrim("groupName");
                                                    if(radioButtonGroupName.equals(radioButtonSearchName)){
                                                        Element xmlReadOnlyFieldRadioButton = radioButton.getChild("isReadonly");
                                                        if(xmlReadOnlyFieldRadioButton!=null){
                                                            xmlReadOnlyFieldRadioButton.setText(currentFormElement.getReadOnly() ? "1" : "0");
                                                        }
                                                        // first iterate over all radiobuttons within the template, uncheck all values
                                                        Element xmlIsCheckedField = radioButton.getChild("isChecked");
                                                        if(xmlIsCheckedField!=null){
                                                            xmlIsCheckedField.setText("0"); // =isChecked=false
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        Element xmlSelectField = currentXMLField.getChild("isChecked");
                                        xmlSelectField.setText(currentFormElement.getValue());
                                    }
                                    else if(currentXMLField.getName().equalsIgnoreCase("listBox")){
                                        // The value holds several selections joined by this
                                        // delimiter. For example, "A°°°C" splits into ["A", "C"].
                                        // String.split treats its argument as a regex, which
                                        // matches literally here because these characters have no
                                        // special meaning.
                                        final String mTextDelimiter = "°°°";
                                        String fieldValues[] = currentFormElement.getValue().split(mTextDelimiter);
                                        boolean isMultiSelect = false;
                                        Element multiSelectElem = currentXMLField.getChild("isMultiSelect");
                                        if(multiSelectElem!=null) {
                                            // Multi-select applies unless isMultiSelect holds
                                            // exactly "0" after trimming. A field without that
                                            // element is treated as single-select.
                                            isMultiSelect = !multiSelectElem.getTextTrim().equals("0");
                                        }
                                        if(fieldValues!=null && fieldValues.length>0) {
                                            Element comboBoxItems = currentXMLField.getChild("items");
                                            List<Element> itemSelection = null;
                                            if(comboBoxItems!=null){
                                                itemSelection = comboBoxItems.getChildren("item");
                                            }

                                            if(itemSelection!=null){
                                                // All items are cleared first, then each value marks
                                                // the first item whose value attribute equals it.
                                                // Values with no matching item are ignored.
                                                if(isMultiSelect){
                                                    // initially reset all items
                                                    for(Element xmlItem : itemSelection){
                                                        xmlItem.setAttribute("isSelected", "0");
                                                    }
                                                    for(int i=0; i<fieldValues.length; i++){
                                                        for(Element xmlItem : itemSelection){
                                                            if(xmlItem.getAttributeValue("value").equals(fieldValues[i])){
                                                                xmlItem.setAttribute("isSelected", "1");
                                                                // exit inner for-loop as we found the selected item
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                                else{
                                                    // Single selection uses only fieldValues[0]. Any
                                                    // further values are logged and dropped.
                                                    if(fieldValues.length>1){
                                                        SIGNificantLog.i("Significant", "createDocumentFromTemplate, updateFormFields: More than 1 values detected for a single selection listbox!");
                                                    }
                                                    for(Element xmlItem : itemSelection){
                                                        if(xmlItem.getAttributeValue("value").equals(fieldValues[0])){
                                                            xmlItem.setAttribute("isSelected", "1");
                                                        }
                                                        else{
                                                            xmlItem.setAttribute("isSelected", "0");
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    else if(currentXMLField.getName().equalsIgnoreCase("comboBox")) {
                                        // An item whose value attribute equals the field value is
                                        // marked selected and copied into the value element, and
                                        // every other item is cleared.
                                        boolean itemSelected = false;
                                        Element comboBoxItems = currentXMLField.getChild("items");
                                        List<Element> itemSelection = null;
                                        if(comboBoxItems!=null){
                                            itemSelection = comboBoxItems.getChildren("item");
                                        }
                                        Element currentItemField = currentXMLField.getChild("value");
                                        Element isEditableField = currentXMLField.getChild("isEditable");
                                        if(currentItemField!=null) {
                                            if (itemSelection != null) {
                                                for (Element xmlItem : itemSelection) {
                                                    if (xmlItem.getAttributeValue("value").equals(currentFormElement.getValue())) {
                                                        xmlItem.setAttribute("isSelected", "1");
                                                        itemSelected = true;
                                                        currentItemField.setText(currentFormElement.getValue());
                                                    } else {
                                                        xmlItem.setAttribute("isSelected", "0");
                                                    }
                                                }
                                                // If no item matched, the value is still written as
                                                // free text, unless isEditable reads "0". In that
                                                // case the value element keeps its template content,
                                                // and continue moves on to the next field.
                                                if (!itemSelected) {
                                                    if(isEditableField.getTextTrim().equals("0")){
                                                        // target filed isn't editable, so leave last active element unchanged
                                                        continue;
                                                    }
                                                    currentItemField.setText(currentFormElement.getValue());
                                                }
                                            }
                                            else { // no items have been configured, so the combobox is a normal textbox
                                                // With no items list, the combo box acts like a text
                                                // box: its value is replaced unless isEditable is
                                                // "0".
                                                if(isEditableField.getTextTrim().equals("0")){
                                                    // target filed isn't editable, so leave last active element unchanged
                                                    continue;
                                                }
                                                currentItemField.setText(currentFormElement.getValue());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The whole patched tree is written back over the working copy as pretty-printed
            // UTF-8.
            FileHandler.writeFile(mdp4XmlPathWorking, XmlHandling.elementToString(xml2Modify).getBytes("UTF-8"));
        }
    }
}
