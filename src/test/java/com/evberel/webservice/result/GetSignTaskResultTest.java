/*
 * Parses GetTask replies as JSON strings through GetSignTaskResult.fromJSONString and checks the
 * fields read from them. Covered are an active task with its full description, each inactive
 * state, a server error and replies that cannot be used. Unusable replies give null instead of
 * throwing.
 */
package com.evberel.webservice.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evberel.enums.SigPositioningType;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The desktop's GetTask reply (JSON, LAN and Bluetooth jobs) as the phone reads it. */
@RunWith(RobolectricTestRunner.class)
public class GetSignTaskResultTest {

    @Test
    public void activeTaskWithHashBindingAndAreas() {
        // Area numbers come as strings like "300.5" and as plain numbers; both end up as floats.
        String json = "{\"Success\":true,\"Result\":{\"TaskState\":1,\"HasDescription\":true,\"CreationTicks\":638000000000000123,"
                + "\"Description\":{\"IsLicensed\":false,\"BiometricEncryptionCertificate\":\"MIIC\",\"SigningBackgroundImage\":\"iVBO\","
                + "\"SigningAreaInPixelsFromUpperLeft\":{\"X\":\"100\",\"Y\":\"200\",\"Width\":\"300.5\",\"Height\":\"80\"},"
                + "\"BindingXml\":\"<?xml version=\\\"1.0\\\" encoding=\\\"UTF-8\\\" standalone=\\\"no\\\"?>\\n<HashBinding><Hash>AA==</Hash></HashBinding>\","
                + "\"SignaturePositioning\":2,"
                + "\"DocumentAreaInPixelsFromUpperLeft\":{\"X\":0,\"Y\":0,\"Width\":1240,\"Height\":1754}}}}";

        GetSignTaskResult result = GetSignTaskResult.fromJSONString(json);

        assertTrue(result.isSuccess());
        assertEquals(GetSignTaskResult.TaskState.Active, result.getTaskState());
        assertTrue(result.hasDescription());
        assertFalse(result.isLicensed());
        // 638000000000000123 is larger than 2^53, so a double could not hold it; the exact match
        // shows the ticks are read as a long.
        assertEquals(638000000000000123L, result.getCreationTicks());
        assertEquals(Arrays.asList(100f, 200f, 300.5f, 80f), result.getSigningAreaInPixelsFromUpperLeft());
        // The XML declaration and the newline before the root element are removed from the binding
        // returned.
        assertEquals("<HashBinding><Hash>AA==</Hash></HashBinding>", result.getBindingXml());
        // Positioning code 2 maps to intersectswithfield.
        assertEquals(SigPositioningType.intersectswithfield, result.getSignaturePositioning());
        assertEquals(Arrays.asList(0f, 0f, 1240f, 1754f), result.getDocumentAreaInPixelsFromUpperLeft());
    }

    @Test
    public void inactiveStatesErrorsAndGarbage() {
        // numeric codes are not the enum's order; non-active states carry no HasDescription
        String[][] states = {{"2", "InactiveAccepted"}, {"3", "InactiveRejected"}, {"4", "InactiveUndefined"}, {"5", "Deleted"}};
        for (String[] state : states) {
            // TaskState is given as a string here and as a number in the active case; both are
            // accepted.
            GetSignTaskResult result = GetSignTaskResult.fromJSONString("{\"Success\":true,\"Result\":{\"TaskState\":\"" + state[0] + "\"}}");
            assertEquals(state[1], result.getTaskState().name());
            // For these states hasDescription is false because the reply has no HasDescription
            // field.
            assertFalse(result.hasDescription());
        }

        GetSignTaskResult failed = GetSignTaskResult.fromJSONString(
                "{\"Success\":false,\"Error\":{\"Code\":\"TokenInvalid\",\"Message\":\"The token is unknown\"}}");
        assertFalse(failed.isSuccess());
        // A failed reply carries no Result; its code and message come from the Error object.
        assertEquals("TokenInvalid", failed.getErrorCode());
        assertEquals("The token is unknown", failed.getErrorMessage());

        // Success without a Result object and text that is not JSON both give null.
        assertNull(GetSignTaskResult.fromJSONString("{\"Success\":true}"));
        assertNull(GetSignTaskResult.fromJSONString("not json"));
    }
}
