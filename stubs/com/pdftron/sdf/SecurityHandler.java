// Stand-in for PDFNet (com.pdftron, commercial, not served): permissions of a document, read from
// PDFBox's AccessPermission (numbers as the code passes them: 4 print, 8 fill in forms).
package com.pdftron.sdf;

import org.apache.pdfbox.pdmodel.encryption.AccessPermission;

public class SecurityHandler {
    public static final int e_owner = 1, e_doc_open = 2, e_doc_modify = 3, e_print = 4, e_print_high = 5,
            e_extract_content = 6, e_mod_annot = 7, e_fill_forms = 8, e_access_support = 9, e_assemble_doc = 10;

    private final AccessPermission mPermission;

    public SecurityHandler(AccessPermission permission) {
        mPermission = permission;
    }

    public boolean getPermission(int permission) {
        switch (permission) {
            case e_owner: return mPermission.isOwnerPermission();
            case e_doc_modify: return mPermission.canModify();
            case e_print: return mPermission.canPrint();
            case e_print_high: return mPermission.canPrintFaithful();
            case e_extract_content: return mPermission.canExtractContent();
            case e_mod_annot: return mPermission.canModifyAnnotations();
            case e_fill_forms: return mPermission.canFillInForm();
            case e_access_support: return mPermission.canExtractForAccessibility();
            case e_assemble_doc: return mPermission.canAssembleDocument();
            default: return true;
        }
    }
}
