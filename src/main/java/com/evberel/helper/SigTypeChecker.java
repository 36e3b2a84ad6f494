package com.evberel.helper;

import android.os.Bundle;

import com.evberel.enums.SigType;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.signature.WorkstepDocument;
import com.evberel.workstepcontroller.Sig;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.signature.AllowedSignatureTypes;

import java.util.Vector;

/**
 * Detects signature types this SDK cannot handle. It switches the loaded workstep document to
 * read-only when it finds one.
 */
public class SigTypeChecker {

    /**
     * Checks the signature type(s) of all {@link Sig}. If one signature type has no implementation in the current version of the sdk the workstep document will be loaded to the screen in read-only.
     * @param toCheckSigList The {@link Sig} to check.
     * @return true if all the signature types are supported by the current sdk version, otherwise false.
     */
    public static boolean check4UnsupportedSigTypes(Vector<Sig> toCheckSigList) {
        // Stops at the first unsupported type. True means every Sig passed, and an empty list
        // gives true.
        for (Sig sig: toCheckSigList) {

            // Besides the check, this call may switch the document to read-only and reload the
            // screen.
            if(!check4SupportedSigType(sig.mParamsBundle, sig.mAllowedSigTypes)) {
                // no need to continue the checking, break the loop
                return false;
            }
        }

        return true;
    }

    /**
     * Checks if the signature type(s) of the specified {@link Bundle} is supported by the sdk.<br><br> If the used signature type is not supported:
     * <ol>
     *     <li>The current {@link WorkstepDocument} will be loaded to the display (if there is any).</li>
     *     <li>The workstep document will be displayed in read-only mode.</li>
     * </ol>
     * @param params The {@link Bundle} to check.
     * @param allowedSigTypes The allowed signature types returned from the signature field the rendering area will be calculated from.
     * @return true if the signature type is supported by the current version of the sdk, if too many signature types are set or if no params are given, otherwise false.
     */
    public static boolean check4SupportedSigType(Bundle params, AllowedSignatureTypes allowedSigTypes) {
        SigType sigType;

        // Null params count as supported and cause no side effect.
        if(params != null) {
            sigType = SignatureParams.getSigType(params, allowedSigTypes);

            // supported signature types
            if(sigType == SigType.biometricsignature || sigType == SigType.transactioncode || sigType == SigType.picture) {
                return true;
            }

            // Applies to every other type, including TOMUCHSIGTYPES, even though that case still
            // returns true.
            if(WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo != null) {
                // show the formular in readonly mode
                WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.disableChangesOnDocument();
                WorkstepDocumentHandler.loadWorkstepDocumentToScreen(true, false, false);
            }

            // Too many signature types returns true, after the document has already been made
            // read-only.
            if(allowedSigTypes == null || allowedSigTypes.mSigType != SigType.TOMUCHSIGTYPES) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks if too many different signature types are set.
     * @param toCheckSigList The {@link Sig}s to check.
     * @return true if any to much signature types are set, otherwise false.
     */
    public static boolean check4ToMuchSigTypesSet(Vector<Sig> toCheckSigList) {
        for (Sig sig : toCheckSigList) {

            // Sigs with null allowed types are skipped. An empty list gives false.
            if(sig.mAllowedSigTypes != null && sig.mAllowedSigTypes.mSigType == SigType.TOMUCHSIGTYPES) {
                // no need to continue the checking, break the loop
                return true;
            }
        }

        return false;
    }
}
