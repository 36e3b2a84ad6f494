/*
 * Writes one value into a PDF form field and picks the path by the value object's type tag. Radio
 * buttons are found by group name and zero-based position among same-named fields, then switched
 * on. List boxes get an empty string, one string or a string array. Other values go through
 * SetField, which scans page annotations when the document lookup by key finds nothing. Missing or
 * read-only fields raise PdfFormsFillingFieldNotFoundException or
 * PdfFormsFillingFieldReadonlyException before any value is written.
 */
package com.evberel.pdf.forms;

import android.text.TextUtils;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.Field;
import com.pdftron.pdf.FieldIterator;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.Page;
import com.pdftron.pdf.PageIterator;
import com.pdftron.sdf.Obj;
import com.evberel.pdf.exceptions.PdfFormsFillingFieldNotFoundException;
import com.evberel.pdf.exceptions.PdfFormsFillingFieldReadonlyException;
import com.evberel.pdf.forms.PdfFormFieldValue.FieldValueTypes;

import java.util.ArrayList;

public class PdfFormsFiller {
	// separates the radio button group name from the button index in a radio button id
	private static final String FORM_ID_INDEX_SEPARATOR = "#EvberelIndexSeparator#";

	/**
	 * The casts below assume mFieldValueType matches the object's class, which each value
	 * subclass's constructor sets.
	 */
	public static void FillPdfDocumentForm(PDFDoc document, PdfFormFieldValue pdfFormFieldValue) throws PDFNetException, PdfFormsFillingFieldReadonlyException, PdfFormsFillingFieldNotFoundException {
		if(pdfFormFieldValue.mFieldValueType == FieldValueTypes.RadioButton) {
			int counter = -1;
			String selectValue = ((PdfFormFieldValueRadioButton)pdfFormFieldValue).mSelectedRadioButtonId;
			if(!TextUtils.isEmpty(selectValue) ) {
				// The index follows the last separator, e.g. "Group#EvberelIndexSeparator#2" gives
				// 2.
				int index = selectValue.lastIndexOf(FORM_ID_INDEX_SEPARATOR);
				try {
					// The index is zero-based; a suffix that is not a number is reported as not
					// found.
					counter = Integer.parseInt(selectValue.substring(index+FORM_ID_INDEX_SEPARATOR.length()));
				} catch (NumberFormatException e) {
					throw new PdfFormsFillingFieldNotFoundException("The field with the id '" + selectValue + "' could not be found. No valid index given.");
				}
			} else {
				throw new PdfFormsFillingFieldNotFoundException("The field with the id '" + pdfFormFieldValue.mKey + "' could not be found.");
			}
			
			// The group name is everything before the first separator, while the index came from
			// after the last one.
			String name = selectValue.substring(0, selectValue.indexOf(FORM_ID_INDEX_SEPARATOR));
			FieldIterator itr = document.getFieldIterator(name);
			int currentIndex = 0;
			// Only fields whose name equals the group name advance currentIndex, so with counter 1
			// the second such field is set; other fields are passed over.
			while (itr.hasNext()) {
				Field field = itr.next();
				
				if (name.equals(field.getName())) {
					if (counter == currentIndex++) {
						if (field.getFlag(Field.e_read_only)) {
							throw new PdfFormsFillingFieldReadonlyException("The field with the id '" + pdfFormFieldValue.mKey + "' is readonly.");
						}

						// The value true switches on the chosen button; returning here skips the
						// not-found throw below.
						field.setValue(true);
						return;
					}
				}
			}
			throw new PdfFormsFillingFieldNotFoundException("The field with the id '" + pdfFormFieldValue.mKey + "' could not be found.");
		} else if (pdfFormFieldValue.mFieldValueType == FieldValueTypes.ListBox) {
			Field field = document.getField(pdfFormFieldValue.mKey);
			if (field == null) 
				throw new PdfFormsFillingFieldNotFoundException("The field with the id '" + pdfFormFieldValue.mKey + "' could not be found.");
			if (field.getFlag(Field.e_read_only)) 
				throw new PdfFormsFillingFieldReadonlyException("The field with the id '" + pdfFormFieldValue.mKey + "' is readonly.");
			
			// A null or empty selection clears the field with an empty string; one item is written
			// as plain text, and several as an indirect array of strings.
			if (((PdfFormFieldValueListBox)pdfFormFieldValue).mSelectedItems == null || ((PdfFormFieldValueListBox)pdfFormFieldValue).mSelectedItems.size() < 1) {
				field.setValue("");
			} else if (((PdfFormFieldValueListBox)pdfFormFieldValue).mSelectedItems.size() == 1){
				field.setValue(((PdfFormFieldValueListBox)pdfFormFieldValue).mSelectedItems.get(0));
			} else {
				Obj obj = document.createIndirectArray();
				for (String entry : ((PdfFormFieldValueListBox)pdfFormFieldValue).mSelectedItems) {
					obj.pushBackString(entry);
				}
				field.setValue(obj);
			}
		} else {		
			SetField(document, pdfFormFieldValue);
		}
	};
	
	/**
	 * Looks the field up by key; if the document has none, scans every page's annotations for one
	 * whose field name equals the key, and the two breaks stop both loops at the first match.
	 */
	private static void SetField(PDFDoc document, PdfFormFieldValue pdfFormFieldValue) throws PDFNetException, PdfFormsFillingFieldReadonlyException, PdfFormsFillingFieldNotFoundException {
		boolean refreshAppearance = false;
		Field field = document.getField(pdfFormFieldValue.mKey);
		if (field == null) {
			PageIterator page_itr = document.getPageIterator();
			while (page_itr.hasNext()) 	{
				Page page = page_itr.next();
				for (int i = 0; i < page.getNumAnnots(); i++) {
					Annot annotation = page.getAnnot(i);
					
					Field currentField = new Field(annotation.getSDFObj());
					String fieldName = currentField.getName();
					if (fieldName != null) {
						if (fieldName.equals(pdfFormFieldValue.mKey)) {
							field = currentField;
							// Only a field found through this annotation scan gets its appearance
							// refreshed after the value is written.
							refreshAppearance = true;
							break;
						}
					}
				}
				if (field != null) break;
			}
		}
		if (field == null) {
			throw new PdfFormsFillingFieldNotFoundException("The field with the id '" + pdfFormFieldValue.mKey + "' could not be found.");
		} else if (field.getFlag(Field.e_read_only)) {
			throw new PdfFormsFillingFieldReadonlyException("The field with the id '" + pdfFormFieldValue.mKey + "' is readonly.");
		}

		// ComboBox values extend the string value class, so the string cast holds for both; any
		// tag other than these three writes nothing.
		if(pdfFormFieldValue.mFieldValueType == FieldValueTypes.String || pdfFormFieldValue.mFieldValueType == FieldValueTypes.ComboBox) {
			field.setValue(((PdfFormFieldValueString)pdfFormFieldValue).mValue);
		} else if(pdfFormFieldValue.mFieldValueType == FieldValueTypes.Bool) {
			field.setValue(((PdfFormFieldValueBool)pdfFormFieldValue).mValue);
		}
		
		if (refreshAppearance)
			field.refreshAppearance();
	}
}
