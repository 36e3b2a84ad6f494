// Stand-in for PDFNet (com.pdftron, commercial, not served): walks key/value pairs of a PDFBox
// dictionary (or of a name tree). hasNext() tells whether the current entry is valid; next() moves on.
package com.pdftron.sdf;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

import java.util.ArrayList;
import java.util.List;

public class DictIterator {
    private final List<COSBase> mKeys = new ArrayList<>();
    private final List<COSBase> mValues = new ArrayList<>();
    private final SDFDoc mDoc;
    private int mIndex;

    DictIterator(SDFDoc doc) { mDoc = doc; }

    static DictIterator empty(SDFDoc doc) { return new DictIterator(doc); }

    static DictIterator single(COSBase key, COSBase value, SDFDoc doc) {
        DictIterator it = new DictIterator(doc);
        it.add(key, value);
        return it;
    }

    static DictIterator of(COSDictionary dict, SDFDoc doc) {
        DictIterator it = new DictIterator(doc);
        for (COSName key : dict.keySet()) it.add(key, dict.getDictionaryObject(key));
        return it;
    }

    void add(COSBase key, COSBase value) {
        mKeys.add(key);
        mValues.add(value);
    }

    public boolean hasNext() { return mIndex < mKeys.size(); }
    public void next() { mIndex++; }
    public Obj key() { return new Obj(mKeys.get(mIndex), mDoc); }
    public Obj value() { return new Obj(mValues.get(mIndex), mDoc); }
}
