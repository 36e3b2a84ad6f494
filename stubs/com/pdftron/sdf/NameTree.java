// Stand-in for PDFNet (com.pdftron, commercial, not served): a name tree of the catalog's Names
// dictionary (e.g. EmbeddedFiles), read and written as PDFBox COS objects.
package com.pdftron.sdf;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.PDFDoc;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;

import java.util.Arrays;

/**
 * Finds or creates a named tree in the catalog's Names dictionary; a missing tree gives an
 * instance that is not valid. Iteration collects the pairs of each Names array, going depth-first
 * through Kids. put replaces the value of an equal key, or inserts before the first larger key
 * compared as ISO-8859-1 text. The insert goes into the root's Names array or, for a tree made of
 * Kids, into a new leaf whose Limits name only the new key.
 */
public class NameTree {
    private final COSDictionary mRoot;
    private final SDFDoc mDoc;

    private NameTree(COSDictionary root, SDFDoc doc) {
        mRoot = root;
        mDoc = doc;
    }

    private static COSDictionary names(PDFDoc doc, boolean create) {
        COSDictionary catalog = doc.getPDDocument().getDocumentCatalog().getCOSObject();
        COSDictionary names = (COSDictionary) catalog.getDictionaryObject(COSName.NAMES);
        if (names == null && create) {
            names = new COSDictionary();
            catalog.setItem(COSName.NAMES, names);
        }
        return names;
    }

    public static NameTree find(PDFDoc doc, String name) {
        COSDictionary names = names(doc, false);
        COSBase root = names == null ? null : names.getDictionaryObject(name);
        return new NameTree(root instanceof COSDictionary ? (COSDictionary) root : null, doc.getSDFDoc());
    }

    public static NameTree find(SDFDoc doc, String name) { return find(doc.getPDFDoc(), name); }

    public static NameTree create(PDFDoc doc, String name) {
        NameTree tree = find(doc, name);
        if (tree.isValid()) return tree;
        COSDictionary root = new COSDictionary();
        root.setItem(COSName.NAMES, new COSArray());
        names(doc, true).setItem(name, root);
        return new NameTree(root, doc.getSDFDoc());
    }

    public static NameTree create(SDFDoc doc, String name) { return create(doc.getPDFDoc(), name); }

    public boolean isValid() { return mRoot != null; }

    /** All key/value pairs of the tree, leaves in order. */
    public DictIterator getIterator() throws PDFNetException {
        DictIterator it = new DictIterator(mDoc);
        if (mRoot != null) collect(mRoot, it);
        return it;
    }

    private static void collect(COSDictionary node, DictIterator it) {
        COSArray names = (COSArray) node.getDictionaryObject(COSName.NAMES);
        if (names != null) {
            for (int i = 0; i + 1 < names.size(); i += 2) it.add(names.getObject(i), names.getObject(i + 1));
        }
        COSArray kids = (COSArray) node.getDictionaryObject(COSName.KIDS);
        if (kids != null) {
            for (int i = 0; i < kids.size(); i++) collect((COSDictionary) kids.getObject(i), it);
        }
    }

    /** Puts key/value into the root's Names array (sorted); a tree made of Kids gets a new leaf. */
    public void put(byte[] key, Obj value) throws PDFNetException {
        if (mRoot == null) throw new PDFNetException("Invalid name tree");
        COSString keyString = new COSString(key);
        COSArray names = (COSArray) mRoot.getDictionaryObject(COSName.NAMES);
        if (names == null) {
            COSArray kids = (COSArray) mRoot.getDictionaryObject(COSName.KIDS);
            COSDictionary leaf = new COSDictionary();
            names = new COSArray();
            leaf.setItem(COSName.NAMES, names);
            COSArray limits = new COSArray();
            limits.add(keyString);
            limits.add(keyString);
            leaf.setItem(COSName.LIMITS, limits);
            if (kids == null) mRoot.setItem(COSName.NAMES, names);
            else kids.add(leaf);
        }
        int index = 0;
        while (index + 1 < names.size()) {
            byte[] existing = ((COSString) names.getObject(index)).getBytes();
            if (Arrays.equals(existing, key)) {
                names.set(index + 1, value.getCOS());
                return;
            }
            if (new String(existing, java.nio.charset.StandardCharsets.ISO_8859_1)
                    .compareTo(new String(key, java.nio.charset.StandardCharsets.ISO_8859_1)) > 0) break;
            index += 2;
        }
        names.add(index, keyString);
        names.add(index + 1, value.getCOS());
    }
}
