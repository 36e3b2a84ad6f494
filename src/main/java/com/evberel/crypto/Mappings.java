/*
 * Holds string constants built from one 32-character prefix ending in "|" followed by a suffix
 * whose length matches the field index, so byteIdNN is 32 + NN characters long, from 32 for
 * byteId00 to 47 for byteId15.
 */
package com.evberel.crypto;

/**
 * Fields are protected and static, so other classes in this package can read and reassign them
 * directly.
 */
class Mappings {
    protected static String byteId00 = "32characterslongstring---------|";
    protected static String byteId01 = "32characterslongstring---------|1";
    protected static String byteId02 = "32characterslongstring---------|22";
    protected static String byteId03 = "32characterslongstring---------|333";
    protected static String byteId04 = "32characterslongstring---------|4444";
    protected static String byteId05 = "32characterslongstring---------|55555";
    protected static String byteId06 = "32characterslongstring---------|666666";
    protected static String byteId07 = "32characterslongstring---------|7777777";
    protected static String byteId08 = "32characterslongstring---------|88888888";
    protected static String byteId09 = "32characterslongstring---------|999999999";
    protected static String byteId10 = "32characterslongstring---------|1010101010";
    protected static String byteId11 = "32characterslongstring---------|11111111111";
    protected static String byteId12 = "32characterslongstring---------|121212121212";
    protected static String byteId13 = "32characterslongstring---------|1313131313131";
    protected static String byteId14 = "32characterslongstring---------|14141414141414";
    protected static String byteId15 = "32characterslongstring---------|151515151515151";

    /**
     * Each byteIv field holds the same text as one byteId field in a different order; for example,
     * byteIv00 equals byteId04 and byteIv08 equals byteId00, so all sixteen lengths from 32 to 47
     * appear once.
     */
    protected static String byteIv00 = "32characterslongstring---------|4444"; // 00
    protected static String byteIv01 = "32characterslongstring---------|55555"; // 15
    protected static String byteIv02 = "32characterslongstring---------|666666"; // 01
    protected static String byteIv03 = "32characterslongstring---------|7777777"; // 14
    protected static String byteIv04 = "32characterslongstring---------|121212121212"; // 02
    protected static String byteIv05 = "32characterslongstring---------|1313131313131"; // 13
    protected static String byteIv06 = "32characterslongstring---------|14141414141414"; // 03
    protected static String byteIv07 = "32characterslongstring---------|151515151515151"; // 12
    protected static String byteIv08 = "32characterslongstring---------|"; // 04
    protected static String byteIv09 = "32characterslongstring---------|1"; // 11
    protected static String byteIv10 = "32characterslongstring---------|22"; // 05
    protected static String byteIv11 = "32characterslongstring---------|333"; // 10
    protected static String byteIv12 = "32characterslongstring---------|88888888"; // 06
    protected static String byteIv13 = "32characterslongstring---------|999999999"; // 09
    protected static String byteIv14 = "32characterslongstring---------|1010101010"; // 07
    protected static String byteIv15 = "32characterslongstring---------|11111111111"; // 08

    /**
     * Same prefix with a 16-character suffix, giving 48 characters, one longer than the longest
     * byteId value.
     */
    protected static String byteCountToUse = "32characterslongstring---------|1616161616161616";
}
