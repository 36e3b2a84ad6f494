/*
 * Holds two fixed integer option tables, one for line fill styles and one for slants.
 */
package com.caltevan.HwBeautify;

public class BeautifyDef
{
    public static final int[] LINEFILLSTYLES = new int[] {0, 1, 2, 3};
            
    public static final int[] SLANTS = new int[] {0, 1, 2};
}
