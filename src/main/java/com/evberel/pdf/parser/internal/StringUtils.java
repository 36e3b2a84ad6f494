package com.evberel.pdf.parser.internal;

import android.annotation.SuppressLint;

import java.util.HashMap;

/**
 * Class containing some string-processing utilities
 */
public class StringUtils
{
    /**
     * Returns an empty string for a count of zero or less.
     */
    public static String repeat(char c, int count)
    {
        StringBuilder builder = new StringBuilder();
        for(int i=0;i<count;i++)
        {
            builder.append(c);
        }
        return builder.toString();
    }


    //region RTL characters handling
    /* Ranges of RTL characters, mapped from the first to the last character of each range
     */
    @SuppressLint("UseSparseArrays")
    private static HashMap<Integer, Integer> sRtlCharUnicodeRanges = new HashMap<>();
    static {
        // The key is the first character of a range and the value is its inclusive last character.
        sRtlCharUnicodeRanges.put(0x05B0, 0x05EA); // Hebrew
    }

    /**
     * Takes a string, detects if it contains RTL characters, and if so reverses the whole string.
     * @param text The text to be processed
     * @return If the string contains RTL characters, the reversed string; otherwise the
     * unchanged text.
     */
    public static String FlipRtlCharacterSequences(String text)
    {
        // As soon as one character falls in a listed range, every character is reversed, including
        // digits and Latin text. A null text throws NullPointerException.
        boolean containsRTLChar = false;
        for(int i=0;i<text.length();i++)
        {
            if(IsRtlChar(text.charAt(i)))
            {
                containsRTLChar = true;
                break;
            }
        }
        if(!containsRTLChar) return text;

        String result = "";

        // Reverse the order of all characters
        for(int i=text.length()-1;i>=0;i--)
        {
            result += text.substring(i, i+1);
        }
        return result;
    }

    public static boolean IsRtlChar(char ch) {
        for (Integer startingLetter : sRtlCharUnicodeRanges.keySet()) {
            Integer endingLetter = sRtlCharUnicodeRanges.get(startingLetter);
            if (ch >= startingLetter && ch <= endingLetter)
                return true;
        }

        return false;
    }
    //endregion
}
