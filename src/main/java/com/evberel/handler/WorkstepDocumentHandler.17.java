package com.evberel.handler;

import com.evberel.helper.SIGNificantLog;
import com.evberel.signature.WorkstepDocument;
import com.evberel.workstepcontroller.WorkstepModification;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;
import java.util.ArrayList;

public class WorkstepDocumentHandler {

    /**
     * Returns true at the first modification from the Action Service whose transaction id is in
     * none of the three known sources, and false otherwise. A null source list is skipped, so it
     * counts as not holding the id rather than causing an alarm.
     */
    public static boolean detectMidAirCollision(    WorkstepDocument aWorkstepSignaturePdf,
                                                    ArrayList<WorkstepModification> someWorkstepModificationsFromAS,
                                                    ArrayList<WorkstepModification> someWorkstepModificationsWaitingForTransfer,
                                                    ArrayList<WorkstepWebserviceRequestData> someWorkstepWebserviceRequestDatasInProcess)
    {
        if(someWorkstepModificationsFromAS != null)
        {
            //search all workstep modifications from the Action Service ...
            mainLoop:
            for (WorkstepModification workstepModificationFromAS : someWorkstepModificationsFromAS) {
                // ... and check if they are known. Continue on the next Workstep Modification
                // if the transaction-id of the workstepModificationFromAS is anywhere in the list of known ids
                // and report a mid-air collision otherwise.

                // Workstep Modifications that disable / enable policy and validity checks are not checked for mid-air collisions.
                if (workstepModificationFromAS.getType().equalsIgnoreCase("DisablePolicyAndValidityChecks") ||
                        workstepModificationFromAS.getType().equalsIgnoreCase("EnablePolicyAndValidityChecks")) {
                    continue;
                }

                // All three lookups compare by exact, case-sensitive equality with this id.
                final String transactionId = workstepModificationFromAS.getTransactionId();

                // 1. somewhere in workstepModificationsWaitingForTransfer?
                if(someWorkstepModificationsWaitingForTransfer != null)
                {
                    boolean workstepModificationsWaitingForTransferContainsTransactionId = false;
                    for (WorkstepModification workstepModificationWaitingForTransfer : someWorkstepModificationsWaitingForTransfer) {
                        if (transactionId.equals(workstepModificationWaitingForTransfer.getTransactionId())) {
                            workstepModificationsWaitingForTransferContainsTransactionId = true;
                            break;
                        }
                    }
                    if (workstepModificationsWaitingForTransferContainsTransactionId) {
                        // Sources are checked cheapest first; the disk lookup below reads files
                        // and runs only when the in-memory lists give no match.
                        continue mainLoop;
                    }
                }

                // 2. somewhere in the webservice requests in process?
                if(someWorkstepWebserviceRequestDatasInProcess != null)
                {
                    boolean workstepWebserviceRequestDatasInProcessContainTransactionId = false;
                    for (WorkstepWebserviceRequestData oneReq : someWorkstepWebserviceRequestDatasInProcess) {
                        if (transactionId.equals(oneReq.mTransactionId)) {
                            workstepWebserviceRequestDatasInProcessContainTransactionId = true;
                            break;
                        }
                    }
                    if (workstepWebserviceRequestDatasInProcessContainTransactionId) {
                        continue;
                    }
                }

                // 3. somewhere in the local files of the WorkstepSignaturePdf?
                if(aWorkstepSignaturePdf != null)
                {
                    // Every offline file of the document is reloaded for each modification that
                    // reaches this point.
                    boolean filesLoadedFromDiskContainTransactionId = false;
                    // ... load all its local files from the offline path ...
                    for (int fileIndex = 0; fileIndex < aWorkstepSignaturePdf.mOfflineFilenames.size(); ++fileIndex) {
                        final String filePath = aWorkstepSignaturePdf.getPath4Saving2Disk(fileIndex);
                        // A file with no save path, one that fails to load, or one with no
                        // modification list is skipped and never counts as a match.
                        if (filePath == null) {
                            continue;
                        }
                        final WorkstepDocument workstepSignaturePdfLoadedFromDisk = loadWorkstepDocumentfromFile(filePath);
                        if (workstepSignaturePdfLoadedFromDisk == null) {
                            continue;
                        }

                        // ... and check if their workstep modifications are known ...
                        final ArrayList<WorkstepModification> workstepModificationsWaitingForTransferLoadedFromDisk = workstepSignaturePdfLoadedFromDisk.mWorkstepInfo.getWorkstepModifications();
                        if (workstepModificationsWaitingForTransferLoadedFromDisk == null) {
                            continue;
                        }
                        for (WorkstepModification workstepModificationWaitingForTransferLoadedFromDisk : workstepModificationsWaitingForTransferLoadedFromDisk) {
                            if (transactionId.equals(workstepModificationWaitingForTransferLoadedFromDisk.getTransactionId())) {
                                filesLoadedFromDiskContainTransactionId = true;
                                break;
                            }
                        }
                    }
                    if (filesLoadedFromDiskContainTransactionId) {
                        continue;
                    }
                }

                // ... and report a mid-air collision otherwise.
                // Only logged - no solution offered yet!
                SIGNificantLog.w("AsyncMethods.detectMidAirCollision => WorkstepModification, userid: "+workstepModificationFromAS.getUserId()+", clientid: "+workstepModificationFromAS.getClientId()+", transactionid: "+workstepModificationFromAS.getTransactionId()+" NOT found in my list: MidAir Collision Alarm!");
                // Stops at the first unknown id, so later modifications are not checked and only
                // this one is logged.
                return true;
            }
        }
        // Also reached when the Action Service list is null or empty, or holds only policy and
        // validity check toggles.
        return false;
    }
}
