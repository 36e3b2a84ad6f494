/*
 * Stores byte arrays in a PDF as embedded files and reads attachments back as
 * PdfAttachmentInformation objects. addAttachment adds a file specification with an embedded
 * stream and registers it in the EmbeddedFiles name tree under its base file name.
 * getAttachmentInformation gathers file specifications from file attachment annotations on every
 * page and then from that name tree, and toAttachmentInfo turns each one into a name, bytes and a
 * description.
 */
package com.evberel.pdf.attachments;

import android.text.TextUtils;

import com.google.common.io.Files;
import com.pdftron.common.PDFNetException;
import com.pdftron.filters.Filter;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.FileSpec;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.Page;
import com.pdftron.pdf.PageIterator;
import com.pdftron.pdf.annots.FileAttachment;
import com.pdftron.sdf.DictIterator;
import com.pdftron.sdf.NameTree;
import com.pdftron.sdf.Obj;
import com.evberel.helper.AbsoluteFile;
import com.evberel.pdf.exceptions.ArgumentNullException;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;

public class AttachmentWriter {
	/**
	 * The argument checks throw ArgumentNullException before the document is touched; after them,
	 * any exception is caught and only its stack trace is printed, so the caller sees no error.
	 */
	public static void addAttachment(PDFDoc pdfDocument, String attachmentFilename, byte[] data, String description) throws ArgumentNullException {
    	if (pdfDocument == null) {
    		throw new ArgumentNullException("pdfDocument");
    	}
    	if (TextUtils.isEmpty(attachmentFilename)) {
    		throw new ArgumentNullException("attachmentFilename");
    	}
    	if (data == null || data.length == 0) {
    		throw new ArgumentNullException("data");
    	}
    	
		try {
			FileSpec file_spec = FileSpec.create(pdfDocument, attachmentFilename, false);

			if (!TextUtils.isEmpty(description))
				file_spec.setDesc(description);
						
			// Keeps the text after the last slash: "docs/report.pdf" gives "report.pdf"; with no
			// slash, lastIndexOf is -1, so the substring starts at 0 and the whole name is kept.
			String filename = attachmentFilename.substring(attachmentFilename.lastIndexOf("/") + 1, attachmentFilename.length());
					
			Obj file_spec_obj = file_spec.getSDFObj();
			
			// F and UF both get the base name; toAttachmentInfo reads F first and falls back to
			// UF.
			file_spec_obj.putString("F", filename);
			file_spec_obj.putString("UF", filename);
			
			// embed the supplied bytes as the file spec's embedded file stream
			Obj embedded_stream = pdfDocument.createIndirectStream(data);
			embedded_stream.putName("Type", "EmbeddedFile");
			file_spec_obj.putDict("EF").put("F", embedded_stream);
			
			// write the attachment size into the embedded file's params
			Obj container = file_spec_obj.findObj("EF");
			if (container != null) {
				Obj data_container = container.findObj("F");
				if (data_container != null) {
					// Size records data.length of the embedded stream.
					Obj params = data_container.putDict("Params");
					params.putNumber("Size", data.length);
				}
			}
			
			// An existing tree is reused; a new one is made only when find returns null or an
			// invalid tree.
			NameTree embedded_files = NameTree.find(pdfDocument, "EmbeddedFiles");
			if (embedded_files == null || !embedded_files.isValid()) //no existing files registered
				embedded_files = NameTree.create(pdfDocument, "EmbeddedFiles");
			
			embedded_files.put(EncodingUtils.getBytes(filename, "utf-8"), file_spec.getSDFObj());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Annotation attachments come first, page by page, then the name tree entries; specs for which
	 * toAttachmentInfo returns null are left out, so the list may be empty.
	 */
	public static ArrayList<PdfAttachmentInformation> getAttachmentInformation(PDFDoc pdfDoc) throws PDFNetException {
		ArrayList<PdfAttachmentInformation> pdfAttachmentInformations = new ArrayList<PdfAttachmentInformation>();
		       
        PageIterator itr = pdfDoc.getPageIterator();
        while(itr.hasNext()) {
        	Page page = itr.next();
                    
        	for(int i = 0; i < page.getNumAnnots(); ++i) {
        		Annot annotation = page.getAnnot(i);
        		if(annotation.getType() == Annot.e_FileAttachment) {
        			FileAttachment pa = new FileAttachment(annotation);
                    FileSpec fileSpec = pa.getFileSpec();
                    PdfAttachmentInformation pdfAttachmentInformation = toAttachmentInfo(fileSpec);
                    if (pdfAttachmentInformation != null) pdfAttachmentInformations.add(pdfAttachmentInformation);
        		}
        	}
        }
		
		NameTree nameTree = NameTree.find(pdfDoc, "EmbeddedFiles");
		if(nameTree.isValid()) {
			DictIterator embeddedFilesIterator = nameTree.getIterator();
			while (embeddedFilesIterator.hasNext()) {
				// The current entry is read before next() advances the iterator.
				FileSpec fileSpec = new FileSpec(embeddedFilesIterator.value());
				
				PdfAttachmentInformation pdfAttachmentInformation = toAttachmentInfo(fileSpec);
				if(pdfAttachmentInformation!=null)pdfAttachmentInformations.add(pdfAttachmentInformation);
				
				embeddedFilesIterator.next();
			}
		}

		return pdfAttachmentInformations;
	}

	/**
	 * Returns null if the spec has no file data or if any step in the try fails; otherwise the
	 * bytes come from writing the stream to a temporary file and reading that file back.
	 */
	private static PdfAttachmentInformation toAttachmentInfo (FileSpec fileSpec) throws PDFNetException {
		PdfAttachmentInformation pdfAttachmentInformation = null;
		Filter fileStm = fileSpec.getFileData();
	    if (fileStm!=null) {
	    	File f = AbsoluteFile.getAbsoluteInternalAppDirPath2TempFile("attachment");
	        try {
	        	fileStm.writeToFile(f.getAbsolutePath(), false);
	        	String filename = null;
	            Obj fileSpecObj = fileSpec.getSDFObj();
	            // Uses F when present, otherwise UF; with neither, filename stays null.
	            Obj name = fileSpecObj.findObj(fileSpecObj.findObj("F") == null ? "UF" : "F");
	            if (name != null)
	            	filename = name.getAsPDFText();
	
	            String description = null;
	            Obj descObj = fileSpecObj.findObj("Desc");
	            if (descObj != null) {
	            	description = descObj.getAsPDFText();
	        	}
	            
	            pdfAttachmentInformation = new PdfAttachmentInformation(
	            		filename,
	            		Files.toByteArray(f),
	                    description);
	        } catch (Exception e) {
	        	// nope, keep silent
	        } finally {
	        	// Runs whether the try succeeds or fails, so the temporary file is deleted on
	        	// either outcome.
	        	if (f != null && f.exists())
	        		f.delete();
	        }
	    }

		return pdfAttachmentInformation;
	}
}
