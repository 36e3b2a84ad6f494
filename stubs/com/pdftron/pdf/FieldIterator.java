// Stand-in for PDFNet (com.pdftron, commercial, not served): walks the terminal form fields of a
// document (PDFBox field tree). A field with several widgets (a radio group) is given once per widget.
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;
import com.pdftron.sdf.Obj;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;

import java.util.ArrayList;
import java.util.List;

public class FieldIterator {
    private final List<Field> mFields = new ArrayList<>();
    private int mIndex;

    FieldIterator(PDFDoc doc, String from) {
        PDAcroForm form = doc.acroForm(false);
        if (form == null) return;
        for (PDField field : form.getFieldTree()) {
            if (!(field instanceof PDTerminalField)) continue;
            if (from != null && mFields.isEmpty() && !from.equals(field.getFullyQualifiedName())) continue;
            List<PDAnnotationWidget> widgets = field.getWidgets();
            if (widgets.size() > 1) {
                for (PDAnnotationWidget widget : widgets) mFields.add(new Field(new Obj(widget.getCOSObject(), doc.getSDFDoc())));
            } else {
                mFields.add(new Field(new Obj(field.getCOSObject(), doc.getSDFDoc())));
            }
        }
    }

    public boolean hasNext() { return mIndex < mFields.size(); }

    public Field next() throws PDFNetException { return mFields.get(mIndex++); }
}
