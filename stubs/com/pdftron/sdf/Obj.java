// Stand-in for PDFNet (com.pdftron, commercial, not served): a PDF object, as a thin wrapper over a
// PDFBox COSBase (indirect references are resolved). Changes go straight into the PDFBox object.
package com.pdftron.sdf;

import com.pdftron.common.PDFNetException;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSString;

public class Obj {
    private final COSBase mBase;
    private final SDFDoc mDoc;

    public Obj(COSBase base, SDFDoc doc) {
        mBase = (base instanceof COSObject) ? ((COSObject) base).getObject() : base;
        mDoc = doc;
    }

    /** Returns null for a missing or null object. */
    public static Obj wrap(COSBase base, SDFDoc doc) {
        Obj obj = new Obj(base, doc);
        return obj.mBase == null ? null : obj;
    }

    public COSBase getCOS() { return mBase; }
    public SDFDoc getDoc() { return mDoc; }

    private COSDictionary dict() throws PDFNetException {
        if (!(mBase instanceof COSDictionary)) throw new PDFNetException("Not a dictionary");
        return (COSDictionary) mBase;
    }

    private static COSName key(String key) { return COSName.getPDFName(key); }

    public void erase(String key) throws PDFNetException { dict().removeItem(key(key)); }

    /** An iterator at the entry key; hasNext() is false when there is none. */
    public DictIterator find(String key) throws PDFNetException {
        COSDictionary dict = dict();
        return dict.containsKey(key(key)) ? DictIterator.single(key(key), dict.getDictionaryObject(key(key)), mDoc)
                : DictIterator.empty(mDoc);
    }

    public Obj findObj(String key) throws PDFNetException {
        return (mBase instanceof COSDictionary) ? wrap(((COSDictionary) mBase).getDictionaryObject(key(key)), mDoc) : null;
    }

    /** Like find, but a missing key is an error. */
    public DictIterator get(String key) throws PDFNetException {
        DictIterator it = find(key);
        if (!it.hasNext()) throw new PDFNetException("Missing key " + key);
        return it;
    }

    public DictIterator getDictIterator() throws PDFNetException { return DictIterator.of(dict(), mDoc); }

    public String getAsPDFText() throws PDFNetException {
        if (mBase instanceof COSString) return ((COSString) mBase).getString();
        if (mBase instanceof COSName) return ((COSName) mBase).getName();
        throw new PDFNetException("Not a string");
    }

    public byte[] getBuffer() throws PDFNetException {
        if (mBase instanceof COSString) return ((COSString) mBase).getBytes();
        throw new PDFNetException("Not a string");
    }

    public String getName() throws PDFNetException {
        if (mBase instanceof COSName) return ((COSName) mBase).getName();
        throw new PDFNetException("Not a name");
    }

    public double getNumber() throws PDFNetException {
        if (mBase instanceof COSNumber) return ((COSNumber) mBase).doubleValue();
        throw new PDFNetException("Not a number");
    }

    public Obj getAt(int index) throws PDFNetException {
        if (!(mBase instanceof COSArray)) throw new PDFNetException("Not an array");
        return wrap(((COSArray) mBase).getObject(index), mDoc);
    }

    public long size() {
        if (mBase instanceof COSArray) return ((COSArray) mBase).size();
        if (mBase instanceof COSDictionary) return ((COSDictionary) mBase).size();
        if (mBase instanceof COSString) return ((COSString) mBase).getBytes().length;
        return 0;
    }

    public boolean isArray() { return mBase instanceof COSArray; }
    public boolean isDict() { return mBase instanceof COSDictionary; }
    public boolean isContainer() { return isArray() || isDict(); }
    public boolean isName() { return mBase instanceof COSName; }
    public boolean isString() { return mBase instanceof COSString; }
    /**
     * isFree always returns false in this stub, whereas PDFNet reports whether the object is
     * marked free in the cross-reference table.
     */
    public boolean isFree() { return false; }

    public Obj pushBackString(String value) throws PDFNetException {
        if (!(mBase instanceof COSArray)) throw new PDFNetException("Not an array");
        COSString string = new COSString(value);
        ((COSArray) mBase).add(string);
        return new Obj(string, mDoc);
    }

    public Obj put(String key, Obj value) throws PDFNetException {
        dict().setItem(key(key), value.mBase);
        return value;
    }

    private Obj putItem(String key, COSBase value) throws PDFNetException {
        dict().setItem(key(key), value);
        return new Obj(value, mDoc);
    }

    public Obj putArray(String key) throws PDFNetException { return putItem(key, new COSArray()); }
    public Obj putDict(String key) throws PDFNetException { return putItem(key, new COSDictionary()); }
    public Obj putName(String key, String name) throws PDFNetException { return putItem(key, COSName.getPDFName(name)); }
    public Obj putString(String key, String value) throws PDFNetException { return putItem(key, new COSString(value)); }
    public Obj putString(String key, byte[] value) throws PDFNetException { return putItem(key, new COSString(value)); }

    public Obj putNumber(String key, double value) throws PDFNetException {
        return putItem(key, value == Math.rint(value) && Math.abs(value) < Integer.MAX_VALUE
                ? COSInteger.get((long) value) : new COSFloat((float) value));
    }

    public Obj putRect(String key, double x1, double y1, double x2, double y2) throws PDFNetException {
        COSArray array = new COSArray();
        for (double value : new double[]{x1, y1, x2, y2}) array.add(new COSFloat((float) value));
        return putItem(key, array);
    }

    @Override
    public boolean equals(Object other) { return other instanceof Obj && ((Obj) other).mBase == mBase; }

    @Override
    public int hashCode() { return System.identityHashCode(mBase); }
}
