// Stand-in for PDFNet (com.pdftron, commercial, not served): an interactive form field (or one
// widget of it), over the field's PDFBox dictionary. Values are set through PDFBox's PDField, which
// also builds the appearance of text and choice fields.
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;
import com.pdftron.sdf.Obj;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDVariableText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Field {
    public static final int e_button = 0, e_check = 1, e_radio = 2, e_text = 3, e_choice = 4, e_signature = 5, e_null = 6;
    // flags, each naming a bit of the field's Ff entry
    public static final int e_read_only = 0, e_required = 1, e_toggle_to_off = 5, e_radios_in_unison = 6,
            e_multiline = 7, e_password = 8, e_file_select = 9, e_combo = 14, e_edit = 15, e_multiselect = 17;
    private static final int[] FLAG_BITS = {1, 2, 3, 17, 16, 15, 26, 13, 14, 21, 23, 24, 25, 26, 18, 19, 20, 22, 27};

    private final Obj mObj;

    public Field(Obj obj) {
        mObj = obj;
    }

    static String typeName(int type) {
        switch (type) {
            case e_text: return "Tx";
            case e_choice: return "Ch";
            case e_signature: return "Sig";
            default: return "Btn";
        }
    }

    private COSDictionary dict() { return (COSDictionary) mObj.getCOS(); }

    public Obj getSDFObj() { return mObj; }

    /** The dictionary that holds the value: the field itself, or the parent of a widget without T. */
    private COSDictionary terminal() {
        COSDictionary dict = dict();
        COSBase parent = dict.getDictionaryObject(COSName.PARENT);
        return (!dict.containsKey(COSName.T) && parent instanceof COSDictionary) ? (COSDictionary) parent : dict;
    }

    private COSBase inherited(COSName key) {
        for (COSDictionary dict = dict(); dict != null; ) {
            COSBase value = dict.getDictionaryObject(key);
            if (value != null) return value;
            COSBase parent = dict.getDictionaryObject(COSName.PARENT);
            dict = parent instanceof COSDictionary ? (COSDictionary) parent : null;
        }
        return null;
    }

    /** Fully qualified name (partial names joined by dots), or null. */
    public String getName() throws PDFNetException {
        StringBuilder name = null;
        for (COSDictionary dict = dict(); dict != null; ) {
            String part = dict.getString(COSName.T);
            if (part != null) name = name == null ? new StringBuilder(part) : name.insert(0, part + ".");
            COSBase parent = dict.getDictionaryObject(COSName.PARENT);
            dict = parent instanceof COSDictionary ? (COSDictionary) parent : null;
        }
        return name == null ? null : name.toString();
    }

    public int getType() throws PDFNetException {
        COSBase type = inherited(COSName.FT);
        String name = type instanceof COSName ? ((COSName) type).getName() : "";
        switch (name) {
            case "Tx": return e_text;
            case "Ch": return e_choice;
            case "Sig": return e_signature;
            case "Btn":
                if (getFlag(3)) return e_button;
                return getFlag(4) ? e_radio : e_check;
            default: return e_null;
        }
    }

    public boolean getFlag(int flag) throws PDFNetException {
        COSBase flags = inherited(COSName.FF);
        int value = flags instanceof org.apache.pdfbox.cos.COSNumber ? ((org.apache.pdfbox.cos.COSNumber) flags).intValue() : 0;
        return (value & (1 << (FLAG_BITS[flag] - 1))) != 0;
    }

    public String getValueAsString() throws PDFNetException {
        COSBase value = inherited(COSName.V);
        if (value instanceof COSString) return ((COSString) value).getString();
        if (value instanceof COSName) return ((COSName) value).getName();
        if (value instanceof COSArray) {
            StringBuilder text = new StringBuilder();
            for (COSBase item : (COSArray) value) {
                if (text.length() > 0) text.append(',');
                text.append(item instanceof COSString ? ((COSString) item).getString() : String.valueOf(item));
            }
            return text.toString();
        }
        return "";
    }

    private PDField pdField() throws PDFNetException {
        String name = getName();
        PDAcroForm form = mObj.getDoc().getPDFDoc().acroForm(false);
        return (form == null || name == null) ? null : form.getField(name);
    }

    public void setValue(String value) throws PDFNetException {
        try {
            PDField field = pdField();
            if (field != null && !(field instanceof org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField)) {
                field.setValue(value);
            } else {
                terminal().setItem(COSName.V, new COSString(value));
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new PDFNetException(e);
        }
    }

    /** Checks a check box, or selects this widget of a radio group. */
    public void setValue(boolean value) throws PDFNetException {
        try {
            PDField field = pdField();
            if (field instanceof PDCheckBox) {
                if (value) ((PDCheckBox) field).check();
                else ((PDCheckBox) field).unCheck();
            } else if (field instanceof PDRadioButton) {
                String on = onState();
                ((PDRadioButton) field).setValue(value && on != null ? on : COSName.Off.getName());
            } else {
                terminal().setItem(COSName.V, value ? COSName.getPDFName("Yes") : COSName.Off);
            }
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }

    /** The appearance state name that means "on" for this widget. */
    private String onState() {
        COSBase ap = dict().getDictionaryObject(COSName.AP);
        COSBase normal = ap instanceof COSDictionary ? ((COSDictionary) ap).getDictionaryObject(COSName.N) : null;
        if (normal instanceof COSDictionary) {
            for (COSName key : ((COSDictionary) normal).keySet()) {
                if (!COSName.Off.equals(key)) return key.getName();
            }
        }
        return null;
    }

    public void setValue(Obj value) throws PDFNetException {
        try {
            PDField field = pdField();
            if (field instanceof PDListBox && value.isArray()) {
                List<String> items = new ArrayList<>();
                for (int i = 0; i < value.size(); i++) items.add(value.getAt(i).getAsPDFText());
                ((PDListBox) field).setValue(items);
            } else {
                terminal().setItem(COSName.V, value.getCOS());
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new PDFNetException(e);
        }
    }

    /** Rebuilds the appearance of a text or choice field from its value. */
    public void refreshAppearance() throws PDFNetException {
        // Only text and choice fields with a non-empty value get a new appearance here, and every
        // other field is left unchanged; PDFNet's refreshAppearance also regenerates the
        // appearance of other field kinds, such as check boxes and radio buttons.
        try {
            PDField field = pdField();
            if (field instanceof PDVariableText && !field.getValueAsString().isEmpty()) {
                field.setValue(field.getValueAsString());
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new PDFNetException(e);
        }
    }

    /** Makes the field's value a new signature dictionary, signed on save by the registered handler. */
    public Obj useSignatureHandler(long handlerId) throws PDFNetException {
        COSDictionary signature = new COSDictionary();
        terminal().setItem(COSName.V, signature);
        mObj.getDoc().getPDFDoc().useSignatureHandler(terminal(), handlerId);
        return new Obj(signature, mObj.getDoc());
    }
}
