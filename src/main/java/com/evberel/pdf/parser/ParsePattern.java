package com.evberel.pdf.parser;

/**
 * A text pattern to look for in a PDF: a start keyword, optionally an end keyword (the text in
 * between holds parameters), or a whole word only.
 */
public class ParsePattern
{
    public String mStartPattern;
    public String mEndPattern;
    public boolean mSearchEntireWordOnly;
}
