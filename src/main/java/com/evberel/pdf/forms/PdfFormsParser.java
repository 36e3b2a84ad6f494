/*
 * Walks the document's field iterator once and turns each named field into a PdfForm subclass
 * chosen by its field type: a text field, a check box, a combo or list box, or one radio button
 * per widget. Type-specific values come from the field API and from raw dictionary entries (DV,
 * MaxLen, Opt, V, AP, AS). Name, flags and position are then set in one common step after the
 * switch. A set of seen names and a map of radio indexes per group live for the whole walk, and
 * the list keeps the iterator's order.
 */
package com.evberel.pdf.forms;

import android.graphics.PointF;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.Field;
import com.pdftron.pdf.FieldIterator;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.Page;
import com.pdftron.pdf.Rect;
import com.pdftron.sdf.Obj;
import com.evberel.pdf.PdfNetUtils;
import com.evberel.pdf.exceptions.ApplicationException;
import com.evberel.pdf.exceptions.ArgumentOutOfRangeException;
import com.evberel.utilities.types.SizeF;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Reads the AcroForm fields of a PDFDoc into PdfForm snapshots. Radio buttons are listed one per
 * widget, with the id "group name + separator + index" that PdfFormsFiller reads back. Signature
 * fields and push buttons are not form fields here and are left out.
 */
public class PdfFormsParser {
	/**
	 * Joins group name and widget index, e.g. group "Gender", third widget gives
	 * "Gender#EvberelIndexSeparator#2".
	 */
	private static final String FORM_ID_INDEX_SEPARATOR = "#EvberelIndexSeparator#";

	/**
	 * Throws on a null document; a PDFNetException from any field ends the whole parse and no
	 * partial list is returned.
	 */
	public static ArrayList<PdfForm> ParsePdfDocument(PDFDoc document) throws ApplicationException, PDFNetException {
		if (document == null) {
			throw new ApplicationException("No pdf document");
		}
		ArrayList<PdfForm> forms = new ArrayList<>();
		HashSet<String> seenNames = new HashSet<>();
		HashMap<String, Integer> radioIndexes = new HashMap<>();
		FieldIterator iterator = document.getFieldIterator();
		while (iterator.hasNext()) {
			Field field = iterator.next();
			String name = field.getName();
			// The name is both the id and the key for skipping repeats, so unnamed fields are
			// dropped.
			if (name == null) {
				continue;
			}
			PdfForm form;
			switch (field.getType()) {
				case Field.e_text: {
					PdfFormTextField textField = new PdfFormTextField();
					textField.mValue = field.getValueAsString();
					Obj defaultValue = field.getSDFObj().findObj("DV");
					// Only a string default is kept; a default of any other object type yields
					// null.
					textField.mDefaultValue = (defaultValue != null && defaultValue.isString()) ? defaultValue.getAsPDFText() : null;
					Obj maxLength = field.getSDFObj().findObj("MaxLen");
					// 0 when MaxLen is absent; a fractional number is truncated, 12.7 gives 12.
					textField.mMaxLength = maxLength != null ? (int) maxLength.getNumber() : 0;
					textField.mIsMultiline = field.getFlag(Field.e_multiline);
					textField.mIsPassword = field.getFlag(Field.e_password);
					textField.mIsFileSelect = field.getFlag(Field.e_file_select);
					form = textField;
					break;
				}
				case Field.e_check: {
					PdfFormCheckBox checkBox = new PdfFormCheckBox();
					checkBox.mValue = field.getValueAsString();
					// Any value other than empty or "Off" counts as checked, e.g. "Yes" is checked
					// and "Off" is not.
					checkBox.mIsChecked = !checkBox.mValue.isEmpty() && !checkBox.mValue.equals("Off");
					form = checkBox;
					break;
				}
				case Field.e_radio: {
					Obj kids = field.getSDFObj().findObj("Kids");
					// Without a Kids array the field dictionary itself is the only widget, so the
					// loop runs once.
					boolean hasKids = kids != null && kids.isArray();
					for (int i = 0; i < (hasKids ? kids.size() : 1); i++) {
						Obj widget = hasKids ? kids.getAt(i) : field.getSDFObj();
						PdfFormRadioButton radioButton = new PdfFormRadioButton();
						// The first widget of a group gets 0 and each further one one more, also
						// when the same name comes again in a later field.
						int index = radioIndexes.containsKey(name) ? radioIndexes.get(name) + 1 : 0;
						radioIndexes.put(name, index);
						radioButton.mGroupName = name;
						radioButton.mValue = GetOnState(widget);
						Obj state = widget.findObj("AS");
						// The widget's AS entry decides checked, not the field's V; a missing AS
						// means unchecked.
						radioButton.mIsChecked = state != null && state.isName() && !state.getName().equals("Off");
						radioButton.mIsToggleToOff = !field.getFlag(Field.e_toggle_to_off);
						radioButton.mIsSelectInUnison = field.getFlag(Field.e_radios_in_unison);
						radioButton.mId = name + FORM_ID_INDEX_SEPARATOR + index;
						radioButton.mName = name;
						radioButton.mIsReadonly = field.getFlag(Field.e_read_only);
						radioButton.mIsRequired = field.getFlag(Field.e_required);
						SetPosition(radioButton, new Annot(widget));
						forms.add(radioButton);
					}
					// Each radio button already has its name, flags and position from its own
					// widget and was added, so the common step below is skipped.
					continue;
				}
				case Field.e_choice: {
					ArrayList<PdfFormListBoxEntry> items = GetChoiceItems(field);
					// A list box gets no value string; its selection is kept only in the items'
					// mIsSelected.
					if (field.getFlag(Field.e_combo)) {
						PdfFormComboBox comboBox = new PdfFormComboBox();
						comboBox.mItems = items;
						comboBox.mValue = field.getValueAsString();
						comboBox.mIsEditable = field.getFlag(Field.e_edit);
						form = comboBox;
					} else {
						PdfFormListBox listBox = new PdfFormListBox();
						listBox.mItems = items;
						listBox.mIsMultiselect = field.getFlag(Field.e_multiselect);
						form = listBox;
					}
					break;
				}
				// Any other field type, such as signature or push button, is skipped.
				default:
					continue;
			}
			// a field with several widgets is listed once, radio buttons once per widget
			if (!(form instanceof PdfFormRadioButton)) {
				// add returns false for a name already seen, so only the first field with that
				// name is kept.
				if (!seenNames.add(name)) {
					continue;
				}
				form.mId = name;
			}
			form.mName = name;
			form.mIsReadonly = field.getFlag(Field.e_read_only);
			form.mIsRequired = field.getFlag(Field.e_required);
			// SetPosition leaves position and page unset when this dictionary has no page or no
			// Rect.
			SetPosition(form, new Annot(field.getSDFObj()));
			forms.add(form);
		}
		return forms;
	}

	/** Page number, lower left corner and size of the widget, unrotated like the page shows it. */
	private static void SetPosition(PdfForm form, Annot widget) throws PDFNetException {
		Page page = widget.getPage();
		if (page == null || widget.getSDFObj().findObj("Rect") == null) {
			return;
		}
		form.mPageNumber = page.getIndex();
		Rect rect = widget.getRect();
		// Normalizing puts x1 below x2 and y1 below y2, so the corner below is the lower left one
		// and the size is positive.
		rect.normalize();
		try {
			// If the conversion fails, the error is printed and the normalized but still rotated
			// rect is used.
			rect = PdfNetUtils.GetUnrotatedRect(page, rect);
		} catch (ArgumentOutOfRangeException e) {
			e.printStackTrace();
		}
		// E.g. a rect from (100, 700) to (250, 720) gives position (100, 700) and size 150 by 20.
		form.mPosition = new PointF((float) rect.getX1(), (float) rect.getY1());
		form.mSize = new SizeF((float) rect.getWidth(), (float) rect.getHeight());
	}

	/**
	 * Returns the first key of the normal appearance dictionary other than "Off", e.g. keys "Off"
	 * and "Choice1" give "Choice1"; null when there is no such dictionary or only "Off".
	 */
	private static String GetOnState(Obj widget) throws PDFNetException {
		Obj appearance = widget.findObj("AP");
		Obj normal = appearance == null ? null : appearance.findObj("N");
		if (normal != null && normal.isDict()) {
			com.pdftron.sdf.DictIterator states = normal.getDictIterator();
			for (; states.hasNext(); states.next()) {
				if (!states.key().getName().equals("Off")) {
					return states.key().getName();
				}
			}
		}
		return null;
	}

	/** Options from Opt: a string, or an array of export value and display text. */
	private static ArrayList<PdfFormListBoxEntry> GetChoiceItems(Field field) throws PDFNetException {
		ArrayList<PdfFormListBoxEntry> items = new ArrayList<>();
		Obj options = field.getSDFObj().findObj("Opt");
		// Without an Opt array the choice field has no items.
		if (options == null || !options.isArray()) {
			return items;
		}
		Obj value = field.getSDFObj().findObj("V");
		for (int i = 0; i < options.size(); i++) {
			Obj option = options.getAt(i);
			// An array entry such as ["de", "Germany"] gives export "de" and display "Germany"; a
			// plain string is used as both.
			String exportValue = option.isArray() ? option.getAt(0).getAsPDFText() : option.getAsPDFText();
			String displayText = option.isArray() ? option.getAt(1).getAsPDFText() : exportValue;
			PdfFormListBoxEntry entry = new PdfFormListBoxEntry();
			// The pair's name is the display text and its value the export value.
			entry.mListBoxEntry = new BasicNameValuePair(displayText, exportValue);
			entry.mIsSelected = IsSelected(value, exportValue);
			items.add(entry);
		}
		return items;
	}

	/**
	 * V is a string for one selection or an array for several; non-string array entries and other
	 * V types select nothing.
	 */
	private static boolean IsSelected(Obj value, String exportValue) throws PDFNetException {
		if (value == null) {
			return false;
		}
		if (value.isString()) {
			return exportValue.equals(value.getAsPDFText());
		}
		if (value.isArray()) {
			for (int i = 0; i < value.size(); i++) {
				if (value.getAt(i).isString() && exportValue.equals(value.getAt(i).getAsPDFText())) {
					return true;
				}
			}
		}
		return false;
	}
}
