/*
 * Reads workstep controller replies and workstep information from XML strings. It checks that an
 * ok reply gives its info, a failed reply gives its error ID and message, and an unreadable reply
 * still gives a failed result. A second test appends a document offline and follows the page sizes
 * and the page counts per envelope.
 */
package com.evberel.workstepcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.evberel.enums.BaseResult;
import com.evberel.enums.WebServiceResult;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The workstep controller's replies: ok with its info, failed with the server's error, or unreadable. */
@RunWith(RobolectricTestRunner.class)
public class WorkstepControllerResultTest {

    @Test
    public void okFailedAndUnreadableReplies() {
        WorkstepControllerResult ok = WorkstepControllerResult.FromXmlString(
                "<workstepControllerResult><baseResult>ok</baseResult><okInfo><workstepId>42</workstepId></okInfo></workstepControllerResult>");
        assertEquals(BaseResult.ok, ok.mBaseResult);
        assertEquals("42", ok.mOkInfo.getChildText("workstepId"));
        // An ok reply leaves mErrorInfo null, so callers must check mBaseResult before reading it.
        assertNull(ok.mErrorInfo);

        WorkstepControllerResult failed = WorkstepControllerResult.FromXmlString(
                "<workstepControllerResult><baseResult>failed</baseResult><errorInfo><error>ERR0007</error>"
                        + "<errorMessage>Workstep locked</errorMessage></errorInfo></workstepControllerResult>");
        assertEquals(BaseResult.failed, failed.mBaseResult);
        assertEquals("ERR0007", failed.mErrorInfo.getErrorID());
        assertEquals("Workstep locked", failed.mErrorInfo.getErrorMessage());

        // The truncated XML does not throw or return null; it becomes a failed result with
        // WebService_Wrong_Result_Error as the error ID.
        WorkstepControllerResult unreadable = WorkstepControllerResult.FromXmlString("<workstepControllerResult>");
        assertEquals(BaseResult.failed, unreadable.mBaseResult);
        assertNotNull(unreadable.mErrorInfo);
        assertEquals(WebServiceResult.WebService_Wrong_Result_Error.toString(), unreadable.mErrorInfo.getErrorID());
    }

    @Test
    public void offlineAppendedPageOfWorkstepWithoutEnvelopes() throws Exception {
        WorkStepInformation info = WorkStepInformation.FromXmlString("<WorkStepInformation version=\"1.0\">"
                + "<workstepStatus><appendedDocuments>0</appendedDocuments></workstepStatus><numberOfPages>2</numberOfPages>"
                + "<pageSizes><page number=\"1\" width=\"595\" height=\"842\"/><page number=\"2\" width=\"842\" height=\"595\"/></pageSizes>"
                + "<SmallTextZoomFactorPercent>100</SmallTextZoomFactorPercent><Policy/></WorkStepInformation>");
        // With no envelopes, the two pages form one group, so the list holds the single count 2.
        assertEquals(Arrays.asList(2), info.getEnvelopePageCounts());

        // The appended document is given as 300 by 400 and becomes page 3.
        info.offlineCompleteAppendDocument("adhoc_1", "scan.pdf", 300, 400);
        // get(2) gives the second, landscape page (842 wide) and get(3) the new one (300 wide), so
        // page sizes are looked up by page number.
        assertEquals(842f, info.mPageSizes.get(2).getWidth(), 0f);
        assertEquals(300f, info.mPageSizes.get(3).getWidth(), 0f);
        // The appended page joins the single group, which grows from 2 to 3 pages.
        assertEquals(Arrays.asList(3), info.getEnvelopePageCounts());
    }
}
