package com.evberel.pdf.parser;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Element;
import com.pdftron.pdf.ElementReader;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.Rect;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.parser.fields.FieldInformation;
import com.evberel.pdf.parser.fields.FieldInformationCollection;
import com.evberel.pdf.parser.internal.FieldRemover;
import com.evberel.utilities.types.RectangleD;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Finds text patterns (e.g. signature strings such as "{{Sig sfw=200}}") on the pages of a PDFDoc
 * and removes them again. The text of each page is read line by line from its text elements; the
 * box of a hit is taken from the boxes of its characters, in the coordinates of the page content.
 */
public class FieldParser
{
    private final PDFDoc mDocument;

    public FieldParser(PDFDoc document)
    {
        mDocument = document;
    }

    /** One character of a text line and its box (x1, y1, x2, y2). */
    private static class Glyph
    {
        final char mChar;
        final double[] mBox;

        Glyph(char c, double[] box)
        {
            mChar = c;
            mBox = box;
        }
    }

    /**
     * Returns every hit of the patterns. A hit between a start and an end pattern carries the
     * key=value pairs found between them as parameters. Errors are logged; the hits found so far
     * are returned.
     */
    public FieldInformationCollection ParseDocument(ArrayList<ParsePattern> parsePatterns)
    {
        FieldInformationCollection result = new FieldInformationCollection();
        if (parsePatterns == null || parsePatterns.isEmpty())
        {
            return result;
        }
        Pattern pattern = CompilePattern(FieldInformationCollection.GenerateRegExForPatterns(parsePatterns));
        try
        {
            for (int pageNumber = 1; pageNumber <= mDocument.getPageCount(); pageNumber++)
            {
                ElementReader reader = new ElementReader();
                reader.begin(mDocument.getPage(pageNumber));
                ArrayList<ArrayList<Glyph>> lines = new ArrayList<>();
                ReadLines(reader, lines);
                reader.end();
                for (ArrayList<Glyph> line : lines)
                {
                    FindInLine(line, pattern, parsePatterns, pageNumber, result);
                }
            }
        }
        catch (PDFNetException e)
        {
            SIGNificantLog.e("FieldParser.ParseDocument failed", e);
        }
        return result;
    }

    /** Removes the text of the given hits from the pages. Errors are logged. */
    public void RemoveFields(FieldInformationCollection fieldsToRemove)
    {
        ArrayList<Exception> exceptions = new ArrayList<>();
        try
        {
            new FieldRemover(mDocument).RemoveFields(fieldsToRemove, exceptions);
        }
        catch (PDFNetException e)
        {
            SIGNificantLog.e("FieldParser.RemoveFields failed", e);
        }
        for (Exception exception : exceptions)
        {
            SIGNificantLog.w("FieldParser.RemoveFields: ", exception);
        }
    }

    /**
     * The generated expression keeps the pattern characters unescaped. Java, unlike .NET, rejects a
     * brace that is not a quantifier, so then the braces are taken literally.
     */
    private static Pattern CompilePattern(String regExp)
    {
        try
        {
            return Pattern.compile(regExp);
        }
        catch (PatternSyntaxException e)
        {
            return Pattern.compile(regExp.replace("{", "\\{").replace("}", "\\}"));
        }
    }

    /** Collects the characters of all text elements (forms included), starting a new line when the baseline changes. */
    private static void ReadLines(ElementReader reader, ArrayList<ArrayList<Glyph>> lines) throws PDFNetException
    {
        Element element;
        while ((element = reader.next()) != null)
        {
            if (element.getType() == Element.e_form)
            {
                reader.formBegin();
                ReadLines(reader, lines);
                reader.end();
                continue;
            }
            Rect box = element.getType() == Element.e_text ? element.getBBox() : null;
            String text = box == null ? "" : element.getTextString();
            if (text.isEmpty())
            {
                continue;
            }
            ArrayList<Glyph> line = lines.isEmpty() ? null : lines.get(lines.size() - 1);
            double height = box.getHeight();
            if (line == null || line.isEmpty() || Math.abs(line.get(line.size() - 1).mBox[1] - box.getY1()) > height / 2)
            {
                line = new ArrayList<>();
                lines.add(line);
            }
            else
            {
                double[] last = line.get(line.size() - 1).mBox;
                // a visible gap between two runs counts as a space
                if (box.getX1() - last[2] > height / 5 && last != null && text.charAt(0) != ' ')
                {
                    line.add(new Glyph(' ', new double[]{last[2], box.getY1(), box.getX1(), box.getY2()}));
                }
            }
            double charWidth = box.getWidth() / text.length();
            for (int i = 0; i < text.length(); i++)
            {
                double x = box.getX1() + i * charWidth;
                line.add(new Glyph(text.charAt(i), new double[]{x, box.getY1(), x + charWidth, box.getY2()}));
            }
        }
    }

    private static void FindInLine(ArrayList<Glyph> line, Pattern pattern, ArrayList<ParsePattern> parsePatterns,
                                   int pageNumber, FieldInformationCollection result)
    {
        StringBuilder text = new StringBuilder();
        for (Glyph glyph : line)
        {
            text.append(glyph.mChar);
        }
        Matcher matcher = pattern.matcher(text);
        while (matcher.find())
        {
            String found = matcher.group().trim();
            if (found.isEmpty())
            {
                continue;
            }
            int start = matcher.start() + matcher.group().indexOf(found);
            int end = start + found.length();
            double x1 = Double.MAX_VALUE, y1 = Double.MAX_VALUE, x2 = -Double.MAX_VALUE, y2 = -Double.MAX_VALUE;
            for (int i = start; i < end; i++)
            {
                double[] box = line.get(i).mBox;
                x1 = Math.min(x1, box[0]);
                y1 = Math.min(y1, box[1]);
                x2 = Math.max(x2, box[2]);
                y2 = Math.max(y2, box[3]);
            }
            FieldInformation fieldInformation = new FieldInformation(pageNumber, new RectangleD(x1, y1, x2 - x1, y2 - y1), found);
            fieldInformation.mWidth = x2 - x1;
            fieldInformation.mHeight = y2 - y1;
            AddParameters(fieldInformation, found, parsePatterns);
            result.add(fieldInformation);
        }
    }

    /** Reads "key=value" pairs between the start and end pattern of the hit. */
    private static void AddParameters(FieldInformation fieldInformation, String found, ArrayList<ParsePattern> parsePatterns)
    {
        String compact = found.replace(" ", "");
        for (ParsePattern parsePattern : parsePatterns)
        {
            if (parsePattern == null || parsePattern.mStartPattern == null || parsePattern.mEndPattern == null
                    || parsePattern.mEndPattern.isEmpty() || !compact.startsWith(parsePattern.mStartPattern.replace(" ", "")))
            {
                continue;
            }
            String inner = found.substring(Math.min(found.length(), parsePattern.mStartPattern.length()));
            while (!inner.isEmpty() && parsePattern.mEndPattern.indexOf(inner.charAt(inner.length() - 1)) >= 0)
            {
                inner = inner.substring(0, inner.length() - 1);
            }
            for (String pair : inner.split("[;,\\s]+"))
            {
                int separator = pair.indexOf('=');
                if (separator > 0)
                {
                    fieldInformation.addParameter(pair.substring(0, separator), pair.substring(separator + 1), true);
                }
            }
            return;
        }
    }
}
