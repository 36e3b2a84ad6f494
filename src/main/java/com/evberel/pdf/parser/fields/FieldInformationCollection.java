package com.evberel.pdf.parser.fields;

import android.text.TextUtils;

import com.evberel.pdf.parser.ParsePattern;

import java.util.ArrayList;

/**
 * A collection of {@link FieldInformation} instances extended by some static utility functions
 */
public class FieldInformationCollection extends ArrayList<FieldInformation>
{
    private static final long serialVersionUID = -2885677314922580267L;

    /**
     * Creates a regular expression used to find all signature field strings
     * @param parsePatterns The parse patterns containing start and end keywords that surround
     * the location (="area") in which the signature fields will be placed
     * @return A regular expression string that can be used to find all these signature field area
     * keywords (i.e. textual manifestations of the positions where signature fields shall go).
     */
    public static String GenerateRegExForPatterns(ArrayList<ParsePattern> parsePatterns)
    {
        // This opens the first group. Each later pattern adds "|(" and every pattern closes its
        // own group, so two patterns give "(A)|(B)". With no usable pattern the result is just
        // "(".
        String regExp = "(";
        for (ParsePattern parsePattern : parsePatterns)
        {
            // Null entries are skipped, and so are entries whose start and end patterns are both
            // null or empty.
            if(parsePattern == null) continue;

            String startPattern = parsePattern.mStartPattern;
            String endPattern = parsePattern.mEndPattern;

            // Both sigString and endSigString may be null
            if (TextUtils.isEmpty(startPattern) && TextUtils.isEmpty(endPattern)) continue;

            if(startPattern != null)
            {
                // Allows any number of spaces after every character except the last: "Sign"
                // becomes "S[ ]*i[ ]*g[ ]*n". A one-character pattern stays as it is and an empty
                // one stays empty. Characters are not escaped, so regex metacharacters keep their
                // meaning.
                StringBuilder alteredStartSigStringBuilder = new StringBuilder();
                for (int i = 0; i < startPattern.length(); i++)
                {
                    alteredStartSigStringBuilder.append(String.valueOf(startPattern.charAt(i)));
                    alteredStartSigStringBuilder.append("[ ]*");
                }
                // Delete the last [ ]*, there is no whitespace allowed behind the last letter
                if(alteredStartSigStringBuilder.length() > 4)
                {
                    alteredStartSigStringBuilder = alteredStartSigStringBuilder.delete(
                            alteredStartSigStringBuilder.length() - 4, alteredStartSigStringBuilder.length());
                }
                startPattern = alteredStartSigStringBuilder.toString();
            }

            if(endPattern != null)
            {
                // Same spacing rule as for the start pattern, each character in its own class:
                // "}}" becomes "[}][ ]*[}]".
                StringBuilder alteredEndSigStringBuilder = new StringBuilder();
                for (int i = 0; i < endPattern.length(); i++)
                {
                    alteredEndSigStringBuilder.append("[").append(endPattern.charAt(i)).append("]");
                    alteredEndSigStringBuilder.append("[ ]*");
                }
                // Delete the last [ ]*, there is no whitespace allowed behind the last letter
                if(alteredEndSigStringBuilder.length() > 4)
                {
                    alteredEndSigStringBuilder = alteredEndSigStringBuilder.delete(
                            alteredEndSigStringBuilder.length() - 4, alteredEndSigStringBuilder.length());
                }
                endPattern = alteredEndSigStringBuilder.toString();
            }

            if(regExp.length() > 1) regExp += "|(";
            if(!TextUtils.isEmpty(endPattern))
            {
                regExp += (startPattern != null ? startPattern : "") + "[^" + parsePattern.mEndPattern + "]*" + endPattern;
            }
            else if(parsePattern.mSearchEntireWordOnly)
            {
                // \b only matches next to word characters. The second alternative also accepts a
                // pattern that starts or ends with punctuation when it is surrounded by whitespace
                // or line ends.
                regExp += "\\b" + startPattern + "\\b|(^|\\s)" + startPattern + "(\\s|$)";
            }
            else
            {
                regExp += startPattern;
            }
            regExp += ")";
        }
        return regExp;
    }
}
