// Stand-in for PDFNet (com.pdftron, commercial, not served): a PDF document, handed on to Apache
// PDFBox's PDDocument. Opening (with or without password), pages, fields, annotations, saving (full or
// incremental) and signing through a registered SignatureHandler are PDFBox's work. PDFBox cannot
// linearize: a linearized save is a plain full save.
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;
import com.pdftron.sdf.Obj;
import com.pdftron.sdf.SDFDoc;
import com.pdftron.sdf.SecurityHandler;
import com.pdftron.sdf.SignatureHandler;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSUpdateInfo;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Loads a PDFBox PDDocument from bytes kept in memory, which come from a path, a stream or an
 * array, so a save can overwrite the source file. Page, Field, Annot and Obj wrappers are built
 * over the document's COS objects and share one SDFDoc. A signature field and handler id recorded
 * by useSignatureHandler are applied during save. A non-incremental save of a signed document is
 * first written in full, then reloaded and saved incrementally so that PDFBox can sign it. Before
 * an incremental write, every object reachable from the trailer is marked as updated, and all
 * output is buffered in memory before the file is written.
 */
public class PDFDoc {
    private final byte[] mSource;
    private final String mFileName;
    private final SDFDoc mSdfDoc = new SDFDoc(this);
    private final List<SignatureHandler> mHandlers = new ArrayList<>();
    private PDDocument mDoc;
    // field whose V is to be signed on save, and the handler id that signs it
    private COSDictionary mSignatureField;
    private long mSignatureHandlerId;

    public PDFDoc(String path) throws PDFNetException {
        mFileName = path;
        try {
            mSource = Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
        open("");
    }

    public PDFDoc(InputStream stream) throws PDFNetException {
        this(readAll(stream));
    }

    public PDFDoc(byte[] bytes) throws PDFNetException {
        mFileName = "";
        mSource = bytes;
        open("");
    }

    private static byte[] readAll(InputStream stream) throws PDFNetException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }

    /** The document is read from memory, so it may be saved over its own file. */
    private boolean open(String password) throws PDFNetException {
        try {
            mDoc = PDDocument.load(mSource, password);
            return true;
        } catch (InvalidPasswordException e) {
            return false;
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }

    /** True when the document is open: it needs no password, or the given one opens it. */
    public boolean initStdSecurityHandler(String password) throws PDFNetException {
        return mDoc != null || open(password == null ? "" : password);
    }

    public PDDocument getPDDocument() { return mDoc; }

    public SDFDoc getSDFDoc() { return mSdfDoc; }

    public String getFileName() { return mFileName; }

    public SecurityHandler getSecurityHandler() { return new SecurityHandler(mDoc.getCurrentAccessPermission()); }

    public void close() throws PDFNetException {
        try {
            if (mDoc != null) mDoc.close();
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }

    //region pages
    public int getPageCount() throws PDFNetException { return mDoc.getNumberOfPages(); }

    /** Page number starts at 1; null when there is no such page. */
    public Page getPage(int number) throws PDFNetException {
        return (number < 1 || number > mDoc.getNumberOfPages()) ? null : new Page(mDoc.getPage(number - 1), this);
    }

    public PageIterator getPageIterator() throws PDFNetException { return getPageIterator(1); }

    public PageIterator getPageIterator(int number) throws PDFNetException {
        List<Page> pages = new ArrayList<>();
        for (int i = number; i <= getPageCount(); i++) pages.add(getPage(i));
        return new PageIterator(pages);
    }

    public Page pageCreate() throws PDFNetException { return pageCreate(new Rect(0, 0, 612, 792)); }

    public Page pageCreate(Rect mediaBox) throws PDFNetException {
        return new Page(new PDPage(mediaBox.toPDRectangle()), this);
    }

    public void pagePushBack(Page page) throws PDFNetException { mDoc.getPages().add(page.getPDPage()); }

    /** Removes the page the iterator stands on. */
    public void pageRemove(PageIterator iterator) throws PDFNetException { mDoc.getPages().remove(iterator.current().getPDPage()); }

    /** Copies of the pages (of any document), ready for pagePushBack. */
    public Page[] importPages(Page[] pages) throws PDFNetException {
        Page[] result = new Page[pages.length];
        try {
            for (int i = 0; i < pages.length; i++) {
                PDPage source = pages[i].getPDPage();
                PDPage copy = new PDPage(new COSDictionary(source.getCOSObject()));
                copy.getCOSObject().removeItem(COSName.PARENT);
                copy.setMediaBox(source.getMediaBox());
                copy.setCropBox(source.getCropBox());
                copy.setRotation(source.getRotation());
                copy.setResources(source.getResources());
                if (source.hasContents()) {
                    try (InputStream in = source.getContents()) {
                        copy.setContents(new PDStream(mDoc, in, COSName.FLATE_DECODE));
                    }
                }
                result[i] = new Page(copy, this);
            }
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
        return result;
    }
    //endregion

    //region objects and forms
    public Obj getRoot() throws PDFNetException { return new Obj(mDoc.getDocumentCatalog().getCOSObject(), mSdfDoc); }

    public Obj getTrailer() throws PDFNetException { return new Obj(mDoc.getDocument().getTrailer(), mSdfDoc); }

    public Obj createIndirectArray() throws PDFNetException { return new Obj(new COSArray(), mSdfDoc); }

    public Obj createIndirectStream(byte[] data) throws PDFNetException {
        COSStream stream = mDoc.getDocument().createCOSStream();
        try (OutputStream out = stream.createOutputStream()) {
            out.write(data);
        } catch (IOException e) {
            throw new PDFNetException(e.getMessage());
        }
        return new Obj(stream, mSdfDoc);
    }

    public Obj getAcroForm() throws PDFNetException {
        return Obj.wrap(mDoc.getDocumentCatalog().getCOSObject().getDictionaryObject(COSName.ACRO_FORM), mSdfDoc);
    }

    PDAcroForm acroForm(boolean create) {
        PDAcroForm form = mDoc.getDocumentCatalog().getAcroForm();
        if (form == null && create) {
            form = new PDAcroForm(mDoc);
            mDoc.getDocumentCatalog().setAcroForm(form);
        }
        if (form != null && form.getCOSObject().getDictionaryObject(COSName.FIELDS) == null) {
            form.getCOSObject().setItem(COSName.FIELDS, new COSArray());
        }
        return form;
    }

    /** The field with that fully qualified name, or null. */
    public Field getField(String name) throws PDFNetException {
        PDAcroForm form = acroForm(false);
        PDField field = (form == null || name == null) ? null : form.getField(name);
        return field == null ? null : new Field(new Obj(field.getCOSObject(), mSdfDoc));
    }

    public FieldIterator getFieldIterator() throws PDFNetException { return new FieldIterator(this, null); }

    /** Fields from the one with that name on. */
    public FieldIterator getFieldIterator(String name) throws PDFNetException { return new FieldIterator(this, name); }

    public Field fieldCreate(String name, int type) throws PDFNetException {
        COSDictionary dict = new COSDictionary();
        dict.setString(COSName.T, name);
        dict.setItem(COSName.FT, COSName.getPDFName(Field.typeName(type)));
        COSArray fields = (COSArray) acroForm(true).getCOSObject().getDictionaryObject(COSName.FIELDS);
        fields.add(dict);
        return new Field(new Obj(dict, mSdfDoc));
    }

    public void refreshFieldAppearances() throws PDFNetException {
        try {
            PDAcroForm form = acroForm(false);
            if (form != null) form.refreshAppearances();
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }

    /** Draws each annotation's appearance into its page and removes it (only widgets when formsOnly). */
    public void flattenAnnotations(boolean formsOnly) throws PDFNetException {
        try {
            for (PDPage pdPage : mDoc.getPages()) {
                Page page = new Page(pdPage, this);
                List<PDAnnotation> annotations = new ArrayList<>(pdPage.getAnnotations());
                for (PDAnnotation annotation : annotations) {
                    if (!formsOnly || "Widget".equals(annotation.getSubtype())) {
                        new Annot(new Obj(annotation.getCOSObject(), mSdfDoc)).flatten(page);
                    }
                }
            }
            PDAcroForm form = acroForm(false);
            if (form != null) form.getCOSObject().setItem(COSName.FIELDS, new COSArray());
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }
    //endregion

    //region signing and saving
    public long addSignatureHandler(SignatureHandler handler) {
        mHandlers.add(handler);
        return mHandlers.size();
    }

    void useSignatureHandler(COSDictionary field, long handlerId) {
        mSignatureField = field;
        mSignatureHandlerId = handlerId;
    }

    /** flags: SDFDoc.SaveMode; INCREMENTAL appends to the original bytes, anything else rewrites the file. */
    public void save(String path, long flags, Object progress) throws PDFNetException {
        boolean incremental = (flags & SDFDoc.SaveMode.INCREMENTAL) != 0;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PDDocument doc = mDoc;
            if (mSignatureField != null && !incremental) {
                // PDFBox signs only in an incremental save: write the full file, then sign that.
                mDoc.save(out);
                doc = PDDocument.load(out.toByteArray());
                out.reset();
                incremental = true;
            }
            if (mSignatureField != null) {
                addSignature(doc);
            }
            if (incremental) {
                markAllUpdated(doc.getDocument().getTrailer(), Collections.newSetFromMap(new IdentityHashMap<>()));
                doc.saveIncremental(out);
            } else {
                doc.save(out);
            }
            if (doc != mDoc) doc.close();
            try (OutputStream file = new FileOutputStream(path)) {
                out.writeTo(file);
            }
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }

    private void addSignature(PDDocument doc) throws IOException, PDFNetException {
        String name = new Field(new Obj(mSignatureField, mSdfDoc)).getName();
        PDField field = doc.getDocumentCatalog().getAcroForm().getField(name);
        COSDictionary sigDict = (COSDictionary) field.getCOSObject().getDictionaryObject(COSName.V);
        final SignatureHandler handler = mHandlers.get((int) mSignatureHandlerId - 1);
        doc.addSignature(new PDSignature(sigDict), content -> {
            handler.reset();
            byte[] buffer = new byte[8192];
            for (int n; (n = content.read(buffer)) > 0; ) {
                byte[] chunk = new byte[n];
                System.arraycopy(buffer, 0, chunk, 0, n);
                handler.appendData(chunk);
            }
            byte[] signature = handler.createSignature();
            if (signature == null) throw new IOException("The signature handler made no signature");
            return signature;
        });
    }

    /** An incremental update rewrites every reachable object, so all changes made through Obj are kept. */
    private static void markAllUpdated(COSBase base, Set<COSBase> seen) {
        if (base instanceof COSObject) {
            ((COSObject) base).setNeedToBeUpdated(true);
            base = ((COSObject) base).getObject();
        }
        if (base == null || !seen.add(base)) return;
        if (base instanceof COSUpdateInfo) ((COSUpdateInfo) base).setNeedToBeUpdated(true);
        if (base instanceof COSDictionary) {
            for (COSBase value : ((COSDictionary) base).getValues()) markAllUpdated(value, seen);
        } else if (base instanceof COSArray) {
            for (COSBase value : (COSArray) base) markAllUpdated(value, seen);
        }
    }
    //endregion
}
