package com.evberel.workstepcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.evberel.enums.BaseResult;
import com.evberel.enums.WebServiceResult;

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
        assertNull(ok.mErrorInfo);

        WorkstepControllerResult failed = WorkstepControllerResult.FromXmlString(
                "<workstepControllerResult><baseResult>failed</baseResult><errorInfo><error>ERR0007</error>"
                        + "<errorMessage>Workstep locked</errorMessage></errorInfo></workstepControllerResult>");
        assertEquals(BaseResult.failed, failed.mBaseResult);
        assertEquals("ERR0007", failed.mErrorInfo.getErrorID());
        assertEquals("Workstep locked", failed.mErrorInfo.getErrorMessage());

        WorkstepControllerResult unreadable = WorkstepControllerResult.FromXmlString("<workstepControllerResult>");
        assertEquals(BaseResult.failed, unreadable.mBaseResult);
        assertNotNull(unreadable.mErrorInfo);
        assertEquals(WebServiceResult.WebService_Wrong_Result_Error.toString(), unreadable.mErrorInfo.getErrorID());
    }
}
