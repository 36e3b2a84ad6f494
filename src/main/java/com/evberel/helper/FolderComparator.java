package com.evberel.helper;

import android.annotation.SuppressLint;
import android.os.Build;

import com.evberel.signature.Folder;

import java.util.Comparator;
import java.util.Locale;

/**
 * this comparator class is used for sorting and comparing of folder names, ignoring case.
 */
public class FolderComparator {

    /**
     * Lowercases both names with the same locale and then uses String.compareTo. The order is
     * therefore by UTF-16 code units, not locale collation; for example, "apple" sorts before
     * "Banana". A folder with a null name throws NullPointerException.
     */
    public static Comparator<Folder> NAME = new Comparator<Folder>() {
        @Override
        @SuppressLint("DefaultLocale")
        public int compare(Folder f1, Folder f2) {
            return f1
                    .getName()
                    .toLowerCase(
                            // use display/user locale on modern Android (SDK >= 24)
                            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault())
                    .compareTo(
                            f2.getName().toLowerCase(
                                    android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()
                            )
                    );
        }
    };
}
