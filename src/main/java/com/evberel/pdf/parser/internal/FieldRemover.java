/*
 * Removes found signature-field pattern text from a PDF by rebuilding each affected page.
 * RemoveFields walks the pages in order. Pages without fields are moved to the end unchanged.
 * Pages with fields go to RemoveSigStringsFromSinglePage, which copies the content stream through
 * HandleReader into a new page and edits matching annotations. HandleReader blanks or cuts text
 * elements that lie in, span or overlap a field box, and shifts later text horizontally by the
 * removed widths. The shared ElementReader and ElementWriter are created once per RemoveFields
 * call and destroyed in its finally block.
 */
package com.evberel.pdf.parser.internal;

import android.text.TextUtils;

import com.pdftron.common.Matrix2D;
import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.Element;
import com.pdftron.pdf.ElementBuilder;
import com.pdftron.pdf.ElementReader;
import com.pdftron.pdf.ElementWriter;
import com.pdftron.pdf.Field;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.Page;
import com.pdftron.pdf.Rect;
import com.pdftron.pdf.annots.FreeText;
import com.pdftron.sdf.Obj;
import com.evberel.pdf.exceptions.ApplicationException;
import com.evberel.pdf.parser.fields.FieldInformation;
import com.evberel.pdf.parser.fields.FieldInformationCollection;
import com.evberel.utilities.types.RectangleD;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

public class FieldRemover {
  private PDFDoc _document;

  public FieldRemover(PDFDoc document) {
    _document = document;
  }

  /**
   * Does nothing for a null or empty collection. Only pages named by some mPageNumber are rebuilt;
   * the other pages are moved unchanged. Failures on single annotations go into exceptions when
   * it is non-null; other PDFNet errors propagate.
   */
  public void RemoveFields(FieldInformationCollection fieldsCollection,
                           ArrayList<Exception> exceptions)
      throws PDFNetException {
    if (fieldsCollection != null && fieldsCollection.size() >= 1) {
      int pageCount = _document.getPageCount();


      // Both start as null so the finally block destroys only the objects that were actually
      // created.
      ElementWriter writer = null;
      ElementReader reader = null;

      try {
        writer = new ElementWriter();
        reader = new ElementReader();

        // Iterate over each page
        for (int pageNumber = 1; pageNumber <= pageCount; ++pageNumber) {
          // Page 1 is always fetched because each pass removes the front original after appending
          // its replacement to the end. With three pages A B C, the document goes A B C A' → B C
          // A' → B C A' B' → C A' B' → C A' B' C' → A' B' C', which is the original order.
          Page page = _document.getPage(1);

          if (!PageHasToBeModified(pageNumber, fieldsCollection)) {
            // Move the unmodified page to the end of the document
            _document.pagePushBack(page);
          } else {
            // Create a collection containing all fields that appear on this page
            FieldInformationCollection pageFieldsInfos = new FieldInformationCollection();
            for (FieldInformation fieldInfo : fieldsCollection) {
              if (fieldInfo.mPageNumber == pageNumber) {
                // The box is mapped through the inverse of the page default matrix, so later
                // comparisons are made in the content stream's coordinates. Only the page number,
                // mapped box, pattern text and parameter map are carried into the per-page copy.
                FieldInformation pageFieldInformation = new FieldInformation(fieldInfo.mPageNumber,
                    Utils.InversePosition(page.getDefaultMatrix(), fieldInfo.mBoundingBox),
                    fieldInfo.mPatternFound);
                pageFieldInformation.mParameters = fieldInfo.mParameters;
                pageFieldsInfos.add(pageFieldInformation);
              }
            }

            // Modify this page
            RemoveSigStringsFromSinglePage(_document, page, pageFieldsInfos,
                writer, reader, exceptions);
          }
          // Remove the original page, which is always the first one
          _document.pageRemove(_document.getPageIterator(1));
        }
      } finally {
        if (writer != null) writer.destroy();
        if (reader != null) reader.destroy();
      }
    }
  }

  private boolean PageHasToBeModified(int pageNumber,
                                      FieldInformationCollection fieldsCollection) {
    for (FieldInformation fieldInfo : fieldsCollection) {
      if (fieldInfo.mPageNumber == pageNumber) {
        return true;
      }
    }

    return false;
  }

  /**
   * True when the element box holds both horizontal ends of a field at the field's vertical
   * center. The left end is rounded up and the right end rounded down, so a field from x=100.3
   * with width 50 is tested at x=101 and x=150. Every matching field is appended to the output
   * list, not just the first.
   */
  private boolean ElementContainsField(FieldInformationCollection fieldsCollection,
                                       Rect elementBBox, ArrayList<FieldInformation> outIntersectingRectangles) throws PDFNetException {

    for (FieldInformation curFieldInfo : fieldsCollection) {
      RectangleD fieldBB = curFieldInfo.mBoundingBox;

      // Vertical center of the field
      double textY = ((fieldBB.bottom() + fieldBB.top()) / 2f);

      if (elementBBox.contains(Math.ceil(fieldBB.mX), textY) &&
          elementBBox.contains(Math.floor(fieldBB.mX + fieldBB.mWidth), textY)) {
        outIntersectingRectangles.add(curFieldInfo);
      }
    }

    // The list is not cleared first, so the result is also true when the caller passes in a list
    // that already has entries.
    return outIntersectingRectangles.size() > 0;
  }

  /**
   * Adds every field whose rectangle overlaps the given box at all. This is the weakest of the
   * three geometric tests, and HandleReader checks it last.
   */
  private boolean FieldsIntersect(FieldInformationCollection fieldsCollection, Rect prevIntersectection,
                                  ArrayList<FieldInformation> outIntersectingRectangles) throws PDFNetException {

    for (FieldInformation curFieldInfo : fieldsCollection) {
      RectangleD fieldBB = curFieldInfo.mBoundingBox;
      Rect curSigStringRect = new Rect(fieldBB.mX,
          fieldBB.mY,
          fieldBB.mX + fieldBB.mWidth,
          fieldBB.mY + fieldBB.mHeight);

      Rect curIntersectection = new Rect();
      if (curIntersectection.intersectRect(curSigStringRect, prevIntersectection)) {
        outIntersectingRectangles.add(curFieldInfo);
      }
    }

    return outIntersectingRectangles.size() > 0;
  }

  /**
   * Pads each field box by 5 units on every side and asks whether the whole element box fits
   * inside. For a field at (100, 200) with size 50×10, the test rectangle runs from 95 to 155 in x
   * and from 195 to 215 in y. Returns on the first field that qualifies.
   */
  private boolean FieldContainsElement(FieldInformationCollection fieldsCollection,
                                       Rect elementBBox) throws PDFNetException {
    for (FieldInformation curFieldInfo : fieldsCollection) {
      RectangleD fieldBB = curFieldInfo.mBoundingBox;
      Rect curSigStringRect = new Rect(fieldBB.mX - 5.0, fieldBB.mY - 5.0,
          fieldBB.mX + fieldBB.mWidth + 5.0, fieldBB.mY + fieldBB.mHeight + 5.0);
      if (curSigStringRect.contains(Math.ceil(elementBBox.getX1()), Math.ceil(elementBBox.getY1())) &&
          curSigStringRect.contains(Math.floor(elementBBox.getX2()), Math.floor(elementBBox.getY2()))) {
        return true;
      }
    }

    return false;
  }

  // Get the beginning of the text and cut off the part
  // that is part of the previously intersected patterns
  // result can be a substring or empty string
  private String IntersectTextBegin(String pattern, String text)
  {
    // Returns the longest tail of the pattern that the text starts with. For pattern "{{sig}}" and
    // text "}}Name", characters are dropped from the front until "}}" remains. When nothing
    // matches, the loop ends at "", which every string starts with.
    String intersectText = pattern;
    if(text.startsWith(intersectText))
      return intersectText;
    while(intersectText.length() > 0)
    {
      intersectText = intersectText.substring(1);
      if(text.startsWith(intersectText))
        break;
    }
    return intersectText;
  }

  // Get the end of the text and cut off the part
  // that intersects with the next pattern
  // result can be a substring or empty string
  private String IntersectTextEnd(String pattern, String text)
  {
    // Mirror of IntersectTextBegin: returns the longest head of the pattern that the text ends
    // with. For pattern "{{sig}}" and text "Name {{s", the result is "{{s", or "" when nothing
    // matches.
    String intersectText = pattern;
    if(text.endsWith(intersectText))
      return intersectText;
    while(intersectText.length() > 0)
    {
      intersectText = intersectText.substring(0, intersectText.length()-1);
      if(text.endsWith(intersectText))
        break;
    }
    return intersectText;
  }

  // Returns a byte array based on the encoding of the old text
  private byte[] GetNewText(byte[] oldTextData, String txt)
  {
    // Check if UTF-16 encoding is used by looking for the BOM
    boolean isUTF16 = (oldTextData.length > 2 && oldTextData[0] == -2 && oldTextData[1] == -1);
    // Bytes -2 and -1 are 0xFE 0xFF, the UTF-16 big-endian byte order mark, and at least three
    // bytes are required. If ISO-8859-1 is unavailable, the code falls through to the platform
    // default charset, which is also what the UTF-16 case uses.
    if(!isUTF16)
    {
      // Assuming the encoding is already correct, no need to use default app encoding
      try
      {
        return txt.getBytes("ISO-8859-1");
      }
      catch (UnsupportedEncodingException e)
      {
        e.printStackTrace();
      }
    }
    return txt.getBytes();
  }

  // Returns the new text Y and move offset; the offset is accumulated if textY is on the same
  // line as previousTextY within a small difference range
  private double[] ResetPositionAndMove(double textY, double addOffset, double previousTextY, double previousTextMove)
  {
    // Y values within 0.1 count as the same line, so offsets add up along a line. With
    // previousTextY=700 and previousTextMove=20, textY=700.05 and addOffset=15 give {700, 35},
    // while textY=680 gives {680, 15}.
    if(Math.abs(textY - previousTextY) < 0.1)
      return new double[] {previousTextY, previousTextMove+addOffset};
    return new double[] {textY,addOffset};
  }

  private void RemoveSigStringsFromSinglePage(final PDFDoc doc,
                                              Page page,
                                              FieldInformationCollection fieldsSet,
                                              ElementWriter writer,
                                              ElementReader reader,
                                              ArrayList<Exception> exceptions) throws PDFNetException {

    // The reader reads the original page while the writer fills the freshly created page. Both
    // must be ended, as they are below, before the page attributes are copied.
    reader.begin(page);

    Page newPage = doc.pageCreate();
    newPage.setRotation(0);
    // Appended at the end of the document, which is where RemoveFields expects the replacement of
    // the page it is about to remove from the front.
    doc.pagePushBack(newPage);
    writer.begin(newPage);

    //**********************************************************
    // Parse through the content stream and remove sigStrings
    //**********************************************************
    HandleReader(reader, writer, fieldsSet);


    //***********************
    // Parse through the annotations
    // Check their contents, set the contents to the new one if necessary
    //***********************
    int annotationsCount = page.getNumAnnots();
    for (int i = 0; i < annotationsCount; ++i) {
      Annot annotation = page.getAnnot(i);
      try {
        int CurrAnnotType = annotation.getType();

        boolean bAnnotContentMayHaveFieldString = false;
        // Only text, free-text and widget annotations can have their content edited. Every other
        // type is carried over untouched.
        switch (CurrAnnotType) {
          case Annot.e_Text:
          case Annot.e_FreeText:
            bAnnotContentMayHaveFieldString = true;
            break;

          case Annot.e_Widget:
            // A widget with no FT entry is treated as a candidate. When FT is present, only text
            // fields (Tx) are.
            if (!annotation.getSDFObj().find("FT").hasNext()) bAnnotContentMayHaveFieldString = true;
            else {
              String fieldTypeString = annotation.getSDFObj().get("FT").value().getName();
              if (fieldTypeString != null && fieldTypeString.equals("Tx"))
                bAnnotContentMayHaveFieldString = true;
            }
            break;
        }

        if (bAnnotContentMayHaveFieldString) {
          // Check if the current annotation intersects with any sigStrings
          Rect bbox = annotation.getRect();
          ArrayList<FieldInformation> fieldInfos = new ArrayList<>();
          if (ElementContainsField(fieldsSet, bbox, fieldInfos)) {
            // The element contains the sigStrings, replace them with spaces
            String currAnnotText = Utils.GetAnnotText(annotation, CurrAnnotType);
            for (FieldInformation curSigStringInfo : fieldInfos) {
              // Each pattern becomes the same number of spaces, so the remaining text keeps its
              // length. String.replace changes every occurrence in the annotation text, not only
              // the one inside the box.
              String replacement = StringUtils.repeat(' ', curSigStringInfo.mPatternFound.length());
              currAnnotText = currAnnotText.replace(
                  curSigStringInfo.mPatternFound, replacement);
            }


            switch (CurrAnnotType) {
              case Annot.e_Widget: {
                Field formField = new Field(annotation.getSDFObj());
                formField.setValue(currAnnotText);
                formField.refreshAppearance();
                break;
              }

              case Annot.e_Text: {
                annotation.setContents(currAnnotText);
                annotation.refreshAppearance();
                break;
              }

              case Annot.e_FreeText: {
                FreeText freeText = new FreeText(annotation);
                freeText.setContents(currAnnotText);
                freeText.refreshAppearance();
                break;
              }

              default: {
              }
            }
          }
        }
      } catch (Exception ex) {
        // A failure is only recorded; the annotation is still added to the new page by the next
        // statement.
        if (exceptions != null) {
          exceptions.add(new ApplicationException(
              "Unable to replace sigString in the annotation " + i +
                  " of " + annotationsCount + ". Adding unedited annotation."  , ex));
        }
      }

      // Every annotation of the old page is added to the new page, whether or not it was edited.
      newPage.annotPushBack(annotation);
    }

    writer.end();
    reader.end();
    // The new page was created with rotation 0, and the original rotation, crop box and media box
    // are applied only after all content has been written.
    newPage.setRotation(page.getRotation());
    newPage.setCropBox(page.getCropBox());
    newPage.setMediaBox(page.getMediaBox());

  }

  /**
   * Copies every element from the reader to the writer, editing text elements that touch the given
   * fields. The LTR pair tracks offsets from text removed at the start of elements, and the RTL
   * pair tracks text removed at their end. The RTL offset is only moved into the LTR offset after
   * the current element has been written. Form XObjects are flattened by recursion, and each
   * nested call starts with fresh offsets.
   */
  private void HandleReader(ElementReader reader, ElementWriter writer, FieldInformationCollection fieldsSet)
      throws PDFNetException {
    // This variable has to be reset every time we move to a new text line
    double lastRTLTextY = 0;
    double lastRTLMoveOffset = 0;
    double lastLTRTextY = 0;
    double lastLTRMoveOffset = 0;
    // Running total of the shifts already applied, so that a later element can be moved by only
    // the difference.
    double lastMove = 0;
    // Set by a text new-line element and cleared after the next text element is written.
    boolean newLine = false;

    while (true) {
      Element element = reader.next();
      if (element == null) break;
      // Extra text runs split off the current element. The map is rebuilt for each element, so the
      // runs are written only alongside that element.
      HashMap<Element,Double> moveElements = new HashMap<Element, Double>();

      if (element.getType() == Element.e_text_new_line) {
        lastLTRMoveOffset = 0;
        newLine = true;
      } else if (element.getType() == Element.e_form) {
        // Replace the form XObject by a group and process its content
        ElementBuilder elementBuilder = new ElementBuilder();
        // The form element itself is never written: a group carrying the form's combined transform
        // replaces it, and the form content is written inline.
        Element goodGroupBegin = elementBuilder.createGroupBegin();

        // The form's own Matrix, when present, is combined with the current graphics transform so
        // the inlined content keeps its placement.
        Matrix2D newMatrix = element.getGState().getTransform();
        Obj formMatrix = element.getXObject().findObj("Matrix");
        if (formMatrix != null) {
          newMatrix.concat(
              formMatrix.getAt(0).getNumber(), formMatrix.getAt(1).getNumber(), formMatrix.getAt(2).getNumber(),
              formMatrix.getAt(3).getNumber(), formMatrix.getAt(4).getNumber(), formMatrix.getAt(5).getNumber());
        }

        goodGroupBegin.getGState().setTransform(newMatrix);
        writer.writeElement(goodGroupBegin);

        // When the form has a BBox, a rectangle element of that size is written at the start of
        // the group.
        Obj ContentBBox = element.getXObject().findObj("BBox");
        if (ContentBBox != null) {
          Rect bbox = new Rect(ContentBBox);
          Element bbElement = elementBuilder.createRect(bbox.getX1(), bbox.getY1(), bbox.getWidth(), bbox.getHeight());
          writer.writeElement(bbElement);
        }

        reader.formBegin();
        // The form content goes through the same removal logic; reader.end() below closes the form
        // opened by formBegin().
        HandleReader(reader, writer, fieldsSet);
        Element groupEnd = elementBuilder.createGroupEnd();
        writer.writeElement(groupEnd);
        reader.end();
        continue;
      } else if (element.getType() == Element.e_text) {
        Rect bbox = new Rect();
        bbox = element.getBBox();
        String elementText = element.getTextString();

        ArrayList<FieldInformation> pageFieldSet = new ArrayList<>();
        if (bbox != null) {
          double bboxWidth = bbox.getWidth();

          // The tests run from most to least complete overlap: element inside a field, element
          // spanning fields, partial overlap.
          if (FieldContainsElement(fieldsSet, bbox)) {
            element.setTextData(new byte[0]);
            double[] result = ResetPositionAndMove(bbox.getY1(), bboxWidth, lastLTRTextY, lastLTRMoveOffset);
            lastLTRTextY = result[0];
            lastLTRMoveOffset = result[1];

          } else if (ElementContainsField(fieldsSet, bbox, pageFieldSet)) {

            // Exactly one field spans the element and the text equals the pattern, so the element
            // is emptied and its width is queued as an RTL offset.
            if (pageFieldSet.size() == 1 && elementText.equals(pageFieldSet.get(0).mPatternFound)) {
              double[] result = ResetPositionAndMove(bbox.getY1(), bbox.getWidth(), lastRTLTextY, lastRTLMoveOffset);
              lastRTLTextY = result[0];
              lastRTLMoveOffset = result[1];
              element.setTextData(new byte[0]);
            } else {
              // Several fields, or the text holds more than the pattern: each field is cut from
              // the start, from the end and from the middle in turn.
              for (FieldInformation patternField : pageFieldSet) {
                double fieldWidth = patternField.mBoundingBox.mWidth;
                // Remove from the start of the text
                if (elementText.startsWith(patternField.mPatternFound)) {
                  // Remove the pattern text
                  elementText = elementText.substring(patternField.mPatternFound.length());
                  double[] result = ResetPositionAndMove(bbox.getY1(), fieldWidth, lastLTRTextY, lastLTRMoveOffset);
                  lastLTRTextY = result[0];
                  lastLTRMoveOffset = result[1];
                }
                else
                {
                  String intersectText = IntersectTextBegin(patternField.mPatternFound, elementText);
                  // Only part of the pattern, such as its tail, begins this element. That part is
                  // replaced by spaces, and replace also changes any other occurrence of the same
                  // substring.
                  if(!TextUtils.isEmpty(intersectText))
                    elementText = elementText.replace(intersectText, StringUtils.repeat(' ', intersectText.length()));
                }
                // Remove from the end of the text
                if (elementText.endsWith(patternField.mPatternFound)) {
                  // Remove the pattern text
                  elementText = elementText.replace(elementText.substring(
                          elementText.length() - patternField.mPatternFound.length(),
                          elementText.length() - patternField.mPatternFound.length() +
                              patternField.mPatternFound.length()),
                      "");
                  // Removing the pattern from the end queues the field width as an RTL offset,
                  // which is applied to the text that follows.
                  double[] result = ResetPositionAndMove(bbox.getY1(), fieldWidth, lastRTLTextY, lastRTLMoveOffset);
                  lastRTLTextY = result[0];
                  lastRTLMoveOffset = result[1];
                }
                else
                {
                  String intersectText = IntersectTextEnd(patternField.mPatternFound, elementText);
                  if(!TextUtils.isEmpty(intersectText))
                    elementText = elementText.replace(intersectText, StringUtils.repeat(' ', intersectText.length()));
                }
                // Remove the pattern if it is somewhere inside the string
                int indexPattern = elementText.indexOf(patternField.mPatternFound, 0);
                // The element keeps only the text before the first match. Each piece between later
                // matches becomes a new run in the same font and size, shifted by the field width.
                // For "A{{s}}B{{s}}C", the element keeps "A" and the runs "B" and "C" are created.
                if (indexPattern > -1) {
                  String text = elementText.substring(indexPattern + patternField.mPatternFound.length());
                  elementText = elementText.substring(0, indexPattern);
                  while(text.length() > 0) {
                    int index = text.indexOf(patternField.mPatternFound, 0);
                    String curValue = text;
                    if (index >= 0) {
                      curValue = text.substring(0, index);
                      text = text.substring(index + patternField.mPatternFound.length());
                    } else {
                      text = "";
                    }

                    ElementBuilder elementBuilder = new ElementBuilder();
                    elementBuilder.createTextBegin(element.getGState().getFont(),
                        element.getGState().getFontSize());
                    Element newText = elementBuilder.createTextRun(curValue);
                    moveElements.put(newText, patternField.mBoundingBox.mWidth);
                  }
                }
                else // The pattern is not in the element text, check the newly created elements
                {
                  // New runs are gathered separately and merged after the loop, because adding
                  // keys to a HashMap while iterating its key set is not allowed.
                  final HashMap<Element, Double> allMoves = new HashMap<>();
                  // need to check all elements in case pattern is inside this element text
                  for (Element currElementToRemove : moveElements.keySet()) {
                    String text = currElementToRemove.getTextString();
                    indexPattern = text.indexOf(patternField.mPatternFound, 0);
                    if (indexPattern > -1) {
                      String valueToInsert = text.substring(indexPattern + patternField.mPatternFound.length());
                      text = text.substring(0, indexPattern);
                      while(valueToInsert.length() > 0) {
                        int index = valueToInsert.indexOf(patternField.mPatternFound, 0);
                        String curValue = valueToInsert;
                        if (index >= 0) {
                          curValue = valueToInsert.substring(0, index);
                          valueToInsert = valueToInsert.substring(index + patternField.mPatternFound.length());
                        } else {
                          valueToInsert = "";
                        }
                        ElementBuilder elementBuilder = new ElementBuilder();
                        elementBuilder.createTextBegin(element.getGState().getFont(),
                            element.getGState().getFontSize());
                        Element newText = elementBuilder.createTextRun(curValue);
                        allMoves.put(newText, patternField.mBoundingBox.mWidth);
                      }
                      // The encoding check reads the original element's bytes, since the split-off
                      // runs were created here without their own byte data.
                      currElementToRemove.setTextData(GetNewText(element.getTextData(), text));
                    }
                  }

                  // Append all new elements that need to be removed as well
                  for (Element newEle : allMoves.keySet()) {
                    moveElements.put(newEle, allMoves.get(newEle));
                  }
                }
              }
              // We have to set the original element's text after the rest of the elements
              // are set to prevent loosing these characters
              element.setTextData(GetNewText(element.getTextData(), elementText));
            }
          } else if (FieldsIntersect(fieldsSet, bbox, pageFieldSet)) {
            // Each field's text is cut from a working copy, while the overlap tests keep reading
            // the unmodified elementText.
            String elementsTextStr = elementText;
            for (FieldInformation pageField : pageFieldSet) {
              String textToReplace = "";
              Rect intersectBB = new Rect();
              RectangleD sigFieldBB = pageField.mBoundingBox;

              Rect curSigFieldRect = new Rect(sigFieldBB.mX,
                  sigFieldBB.mY,
                  sigFieldBB.mX + sigFieldBB.mWidth,
                  sigFieldBB.mY + sigFieldBB.mHeight);
              intersectBB.intersectRect(bbox, curSigFieldRect);

              double width = intersectBB.getWidth();

              // If the overlap starts at the element's left edge, the field covers the element's
              // beginning, so the pattern's tail is matched there and counted as an LTR offset. If
              // the overlap starts at the field's left edge instead, the element's end holds the
              // pattern's head, matched there and counted as an RTL offset.
              if(Math.abs(intersectBB.getX1() - bbox.getX1()) < 0.1)
              {
                // do a string comparison at the beginning
                textToReplace = IntersectTextBegin(pageField.mPatternFound, elementText);
                if(!TextUtils.isEmpty(textToReplace))
                {
                  double[] result = ResetPositionAndMove(bbox.getY1(), width, lastLTRTextY, lastLTRMoveOffset);
                  lastLTRTextY = result[0];
                  lastLTRMoveOffset = result[1];
                }
              }
              else if(Math.abs(intersectBB.getX1() - curSigFieldRect.getX1()) < 0.1)
              {
                // do a string comparison at the end
                textToReplace = IntersectTextEnd(pageField.mPatternFound, elementText);
                if(!TextUtils.isEmpty(textToReplace))
                {
                  double[] result = ResetPositionAndMove(bbox.getY1(), width, lastRTLTextY, lastRTLMoveOffset);
                  lastRTLTextY = result[0];
                  lastRTLMoveOffset = result[1];
                }
              }

              if(!TextUtils.isEmpty(textToReplace))
                elementsTextStr = elementsTextStr.replace(textToReplace, "");
            }
            // The element is rewritten only if something was removed and text remains; an element
            // whose whole text would be cut is left as it was.
            if(!elementText.equals(elementsTextStr) && !TextUtils.isEmpty(elementsTextStr))
              element.setTextData(GetNewText(element.getTextData(), elementsTextStr));
          }
        }
      }

      // Text, text-begin and text-end elements are written with a temporary horizontal shift and
      // then given back their original transform.
      if (element.getType() == Element.e_text ||
          element.getType() == Element.e_text_begin || element.getType() == Element.e_text_end) {
        Matrix2D oldMatrix = element.getGState().getTransform();

        Matrix2D newTransform = new Matrix2D(oldMatrix.getA(), oldMatrix.getB(),
            oldMatrix.getC(), oldMatrix.getD(), oldMatrix.getH(), oldMatrix.getV());
        // Example: an emptied element 40 wide queues an offset of 40 and is shifted by 40, so
        // lastMove becomes 40. The LTR offset then resets to 0. If the next element has a position
        // adjustment near zero, its offset becomes 0 − 40 = −40, it is shifted by −40, and
        // lastMove returns to 0.
        if(newLine || Math.abs(element.getPosAdjustment() - 0.0) < 0.1)
        {
          // Only move by the offset gained since the previous move
          lastLTRMoveOffset -= lastMove;
        }

        newTransform.translate(lastLTRMoveOffset, 0);

        element.getGState().setTransform(newTransform);
        lastMove += lastLTRMoveOffset;

        // Each split-off run starts from the original matrix plus its field width, and that width
        // is added to lastMove.
        for (Element currentElement : moveElements.keySet()) {
          Matrix2D matrix = new Matrix2D(oldMatrix.getA(), oldMatrix.getB(),
              oldMatrix.getC(), oldMatrix.getD(), oldMatrix.getH(), oldMatrix.getV());
          double spacesToRemove = moveElements.get(currentElement);
          matrix.translate(spacesToRemove, 0);
          currentElement.getGState().setTransform(matrix);
          lastMove += spacesToRemove;
        }

        // An offset queued by removal at the end of this element is handed over to the next text
        // element. Otherwise the LTR offset is cleared once it has been applied.
        if(lastRTLMoveOffset > 0)
        {
          // The pending RTL offset becomes the LTR offset for the next text
          lastLTRTextY = lastRTLTextY;
          lastLTRMoveOffset = lastRTLMoveOffset;
          lastRTLMoveOffset = 0;
        }
        else
        {
          lastLTRMoveOffset = 0;
        }
        writer.writeElement(element);

        // Re-add the moved elements to the writer
        for (Element currentElement : moveElements.keySet()) {
          // The runs are written after their source element; each gets the original transform back
          // once it has been written.
          writer.writeElement(currentElement);
          currentElement.getGState().setTransform(oldMatrix);
        }

        // Revert the changes to the original element.
        element.getGState().setTransform(oldMatrix);

        newLine = false;
        continue;
      }

      // All other elements, including text new-line elements, are copied unchanged.
      writer.writeElement(element);
    }
  }
}
