/*
 * Writes a SOPLocalContent into a Parcel, rewinds it, and recreates the content through CREATOR,
 * checking that message id, type and payload survive.
 */
package com.evberel.signonphone.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.evberel.signonphone.SOPMethodType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A frame handed between the socket thread and the screens keeps its id, type and payload. */
@RunWith(RobolectricTestRunner.class)
public class SOPLocalContentTest {

    @Test
    public void parcelKeepsIdTypeAndPayload() {
        // The type goes in as its int value and getType returns the enum, so the parcelled form
        // must map it back.
        SOPLocalContent content = new SOPLocalContent(7, SOPMethodType.MethodResult.getValue(), "{\"Success\":true}".getBytes());
        Parcel parcel = Parcel.obtain();
        content.writeToParcel(parcel, 0);
        // Rewinds to the start; without this, createFromParcel would read from the end of the
        // written data.
        parcel.setDataPosition(0);

        SOPLocalContent read = SOPLocalContent.CREATOR.createFromParcel(parcel);

        assertEquals(7, read.getMsgId());
        assertEquals(SOPMethodType.MethodResult, read.getType());
        assertArrayEquals("{\"Success\":true}".getBytes(), read.getBytes());
        // Returns the parcel to the platform's pool once it has been read.
        parcel.recycle();
    }
}
