/*
 * Supplies six comparators that order WorkstepDocument objects by a display name or by the
 * creation or expiration date in their workstep information, each ascending or descending, plus a
 * lookup that maps a WorkstepDocumentComparatorTypes value to one of them. The name comparators
 * get their key from getDocumentName, while the date comparators read the workstep information
 * directly. In all six, a missing name or date sorts after every present value in both directions,
 * and two missing values compare equal. The comparators keep no state of their own, so the shared
 * static instances can be reused across sorts.
 */
package com.evberel.helper;

import com.evberel.enums.WorkstepDocumentComparatorTypes;
import com.evberel.signature.WorkstepDocument;
import com.evberel.workstepcontroller.WorkStepInformation;

import java.util.Comparator;
import java.util.Date;

/**
 * Provides simple comparators for the supported comparator types. It enables comparing of
 * workstep document by name (ascending/descending) and dates (ascending/descending).
 *
 */
public class WorkstepDocumentComparator
{
    /**
     * Helper method to retrieve the correct name of the passed WorkstepDocument
     */
    private static String getDocumentName(final WorkstepDocument doc)
    {
        // The workstep name wins when set; only when it is null is the file name of the attached
        // document used, and the result stays null when neither exists.
        String workstepName = doc.mWorkstepName;
        // Dann nehmen wir den Dateinamen ohne Erweiterung.
        // Wenn ein Document zu der Wli besteht
        if (workstepName == null && doc.getDocument() != null)
            workstepName = doc.getDocument().getFileNameOnly();

        return workstepName;
    }

    public static Comparator<WorkstepDocument> NAME_ASCENDING = new Comparator<WorkstepDocument>()
    {
        @Override
        public int compare(final WorkstepDocument lhs, final WorkstepDocument rhs)
        {
            String lhsName = getDocumentName(lhs);
            String rhsName = getDocumentName(rhs);

            if (lhsName == null && rhsName == null)
                return 0;
            // Returning 1 when only lhs is null places it after rhs, so for names "b" and null the
            // result is -1 and "b" comes first.
            if (lhsName == null || rhsName == null)
                return lhsName == null ? 1 : -1;

            return lhsName.compareToIgnoreCase(rhsName);
        }
    };

    public static Comparator<WorkstepDocument> NAME_DESCENDING = new Comparator<WorkstepDocument>()
    {
        @Override
        public int compare(final WorkstepDocument lhs, final WorkstepDocument rhs)
        {
            String lhsName = getDocumentName(lhs);
            String rhsName = getDocumentName(rhs);

            if (lhsName == null && rhsName == null)
                return 0;
            if (lhsName == null || rhsName == null)
                return lhsName == null ? 1 : -1;

            // Only the non-null comparison is negated; the null branch above is not, so documents
            // without a name still end up last. For "apple" and "Banana" the case-insensitive
            // result is negative, and negation puts "Banana" first.
            return lhsName.compareToIgnoreCase(rhsName) * -1;
        }
    };

    public static Comparator<WorkstepDocument> CREATIONDATE_ASCENDING = new Comparator<WorkstepDocument>()
    {
        @Override
        public int compare(final WorkstepDocument lhs, final WorkstepDocument rhs)
        {
            Date lhsDate = null;
            // A document without workstep information is handled like one whose creation date is
            // null, so it sorts last.
            if (lhs.getWorkstepInfo() != null)
                lhsDate = lhs.getWorkstepInfo().mCreationDate;

            Date rhsDate = null;
            if (rhs.getWorkstepInfo() != null)
                rhsDate = rhs.getWorkstepInfo().mCreationDate;

            if (lhsDate == null && rhsDate == null)
                return 0;
            if (lhsDate == null || rhsDate == null)
                return lhsDate == null ? 1 : -1;

            // Date.compareTo orders by the underlying instant, so earlier creation dates come
            // first.
            return lhsDate.compareTo(rhsDate);
        }
    };


    public static Comparator<WorkstepDocument> CREATIONDATE_DESCENDING = new Comparator<WorkstepDocument>()
    {
        @Override
        public int compare(final WorkstepDocument lhs, final WorkstepDocument rhs)
        {
            Date lhsDate = null;
            if (lhs.getWorkstepInfo() != null)
                lhsDate = lhs.getWorkstepInfo().mCreationDate;

            Date rhsDate = null;
            if (rhs.getWorkstepInfo() != null)
                rhsDate = rhs.getWorkstepInfo().mCreationDate;

            if (lhsDate == null && rhsDate == null)
                return 0;
            if (lhsDate == null || rhsDate == null)
                return lhsDate == null ? 1 : -1;

            // As with names, only the non-null comparison is negated, keeping null dates at the
            // end of a descending sort.
            return lhsDate.compareTo(rhsDate) * -1;
        }
    };

    public static Comparator<WorkstepDocument> EXPIRATIONDATE_ASCENDING = new Comparator<WorkstepDocument>()
    {
        @Override
        public int compare(final WorkstepDocument lhs, final WorkstepDocument rhs)
        {
            // Same pattern as the creation date comparators, but keyed on the expiration date, so
            // documents that expire sooner come first.
            Date lhsDate = null;
            if (lhs.getWorkstepInfo() != null)
                lhsDate = lhs.getWorkstepInfo().mExpireDate;

            Date rhsDate = null;
            if (rhs.getWorkstepInfo() != null)
                rhsDate = rhs.getWorkstepInfo().mExpireDate;

            if (lhsDate == null && rhsDate == null)
                return 0;
            if (lhsDate == null || rhsDate == null)
                return lhsDate == null ? 1 : -1;

            return lhsDate.compareTo(rhsDate);
        }
    };

    public static Comparator<WorkstepDocument> EXPIRATIONDATE_DESCENDING = new Comparator<WorkstepDocument>()
    {
        @Override
        public int compare(final WorkstepDocument lhs, final WorkstepDocument rhs)
        {
            Date lhsDate = null;
            if (lhs.getWorkstepInfo() != null)
                lhsDate = lhs.getWorkstepInfo().mExpireDate;

            Date rhsDate = null;
            if (rhs.getWorkstepInfo() != null)
                rhsDate = rhs.getWorkstepInfo().mExpireDate;

            if (lhsDate == null && rhsDate == null)
                return 0;
            if (lhsDate == null || rhsDate == null)
                return lhsDate == null ? 1 : -1;

            // Negating the comparison lists the latest expiration first, while documents without
            // an expiration date remain at the end.
            return lhsDate.compareTo(rhsDate) * -1;
        }
    };

    public static Comparator<WorkstepDocument> getWorkstepDocumentComparator(final WorkstepDocumentComparatorTypes type)
    {
        // A null type makes this enum switch throw a NullPointerException, so callers must pass a
        // value.
        switch (type)
        {
            case NAME_ASCENDING:
                return NAME_ASCENDING;
            case NAME_DESCENDING:
                return NAME_DESCENDING;
            case CREATIONDATE_ASCENDING:
                return CREATIONDATE_ASCENDING;
            case CREATIONDATE_DESCENDING:
                return CREATIONDATE_DESCENDING;
            case EXPIRATIONDATE_ASCENDING:
                return EXPIRATIONDATE_ASCENDING;
            case EXPIRATIONDATE_DESCENDING:
                return EXPIRATIONDATE_DESCENDING;
        }

        // Reached for any enum constant without a case above, which then falls back to ascending
        // name order.
        return NAME_ASCENDING;
    }
}
