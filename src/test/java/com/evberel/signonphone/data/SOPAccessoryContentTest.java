/*
 * Writes a fully populated signature task and a device-information reply through
 * SOPAccessoryContent, reads each back with toAccessoryData, and compares them field by field. The
 * second test passes raw bytes that cannot be parsed and expects null rather than an exception. In
 * each case, the declared SOPAccessoryType decides which typed value toAccessoryData builds from
 * the payload.
 */
package com.evberel.signonphone.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evberel.enums.SigPositioningType;
import com.evberel.signature.DeviceInformation;
import com.evberel.signature.IBinding;
import com.evberel.signonphone.SOPAccessoryType;
import com.evberel.signonphone.data.accessory.AccessoryClickableArea;
import com.evberel.signonphone.data.accessory.DeviceInformationAccessoryData;
import com.evberel.signonphone.data.accessory.SignatureTaskAccessoryData;
import com.evberel.utilities.types.RectangleD;

import org.jdom2.output.XMLOutputter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Accessory payloads (the USB job) are typed values of the SIGNificant transport protocol; what
 * one side writes the other reads back unchanged, and a payload that can't be read is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class SOPAccessoryContentTest {

    /**
     * Unlike the copy in SignatureDataContainerTest, this device has a nonzero active-area origin,
     * a sampling rate of 120 and elevation support, so non-default values are checked in the round
     * trip.
     */
    static final String DEVICE_XML = "<DeviceInformation version=\"1.0\">"
            + "<Device name=\"Pixel 7\" deviceVersion=\"UQ1A\" deviceId=\"panther\"/>"
            + "<CapturingComponent name=\"SIGNificantSignOnPhone4Android\" version=\"1.0\"/>"
            + "<PhysicalSizeInformation unit=\"points\" width=\"288\" height=\"144\"/>"
            + "<ActiveArea minX=\"10\" minY=\"20\" maxX=\"1010\" maxY=\"420\"/>"
            + "<zAxisInformation supported=\"false\" minValue=\"0\" maxValue=\"0\"/>"
            + "<Pressure supported=\"true\" airmovesSupported=\"false\" minPressure=\"0\" maxPressure=\"1024\"/>"
            + "<TimeInformation supported=\"true\" timeSupportDuringAirmoves=\"false\" fixedSamplingRate=\"false\" samplingRatePointsPerSecond=\"120\"/>"
            + "<Azimuth supported=\"false\"/><Elevation supported=\"true\"/><PenRotation supported=\"false\"/>"
            + "</DeviceInformation>";

    @Test
    public void taskAndDeviceInformationReadBackAsWritten() throws Throwable {
        SignatureTaskAccessoryData task = new SignatureTaskAccessoryData();
        // Both byte arrays hold values above 127, which are negative as Java bytes, and the first
        // ends in a zero byte, so unsigned handling and trailing zeros are covered.
        task.mSignatureBackgroundImage = new byte[] {(byte) 0x89, 'P', 'N', 'G', 0};
        task.mBiometricEncryptionCertificate = new byte[] {0x30, (byte) 0x82, 1, 2};
        // Umlauts check the string encoding, and the empty Title checks a zero-length string.
        task.mTexts.put("FieldDescription", "Unterschrift Kunde \u00e4\u00f6\u00fc");
        task.mTexts.put("Title", "");
        // Fractional doubles such as 1240.5 and 1500.25 must come back exactly, as the zero-delta
        // assertions require.
        task.mDocumentAreaInPixelsFromUpperLeft = new RectangleD(0, 0, 1240.5, 1754);
        task.mSignatureAreaInPixelsFromUpperLeft = new RectangleD(100, 1500.25, 400, 120);
        task.mSignaturePositioning = SigPositioningType.withinfield;
        // The alpha byte sets the sign bit, so the colour is a negative int and must survive as
        // such.
        task.mStrokeColor = 0xFF1133AA;
        task.mStrokeThickness = 3;
        task.mSignatureBinding = IBinding.getBindingFromString(
                "<TransactionBinding><TransactionIdentifier>abc-42</TransactionIdentifier></TransactionBinding>");
        task.mIsLicensed = true;
        task.mClickableAreas.add(new AccessoryClickableArea("Cancel"));
        AccessoryClickableArea accept = new AccessoryClickableArea("Accept");
        accept.mNeedsSignatureData = true;
        task.mClickableAreas.add(accept);
        task.mNoUserInteractionTimeout = 60000L;
        // 1L << 40 is 1,099,511,627,776, beyond int range, so the timeout must be carried as a
        // 64-bit value.
        task.mSignatureFinishedTimeout = 1L << 40;

        SignatureTaskAccessoryData read = (SignatureTaskAccessoryData) new SOPAccessoryContent(
                7, SOPAccessoryType.SignatureTaskAccessoryData, task).toAccessoryData();

        assertArrayEquals(task.mSignatureBackgroundImage, read.mSignatureBackgroundImage);
        assertArrayEquals(task.mBiometricEncryptionCertificate, read.mBiometricEncryptionCertificate);
        assertEquals(task.mTexts, read.mTexts);
        assertEquals(1240.5, read.mDocumentAreaInPixelsFromUpperLeft.mWidth, 0);
        assertEquals(1754, read.mDocumentAreaInPixelsFromUpperLeft.mHeight, 0);
        assertEquals(100, read.mSignatureAreaInPixelsFromUpperLeft.mX, 0);
        assertEquals(1500.25, read.mSignatureAreaInPixelsFromUpperLeft.mY, 0);
        assertEquals(task.mSignaturePositioning, read.mSignaturePositioning);
        assertEquals(0xFF1133AA, read.mStrokeColor);
        assertEquals(3, read.mStrokeThickness);
        // Bindings are compared through their string form.
        assertEquals(IBinding.toString(task.mSignatureBinding), IBinding.toString(read.mSignatureBinding));
        assertTrue(read.mIsLicensed);
        assertEquals(2, read.mClickableAreas.size());
        assertEquals("Accept", read.mClickableAreas.get(1).mName);
        assertTrue(read.mClickableAreas.get(1).mNeedsSignatureData);
        assertEquals(60000L, read.mNoUserInteractionTimeout);
        assertEquals(1L << 40, read.mSignatureFinishedTimeout);

        // the phone's reply with its device information, read back field by field (as XML)
        DeviceInformation device = DeviceInformation.FromXmlString(DEVICE_XML);
        DeviceInformationAccessoryData reply = (DeviceInformationAccessoryData) new SOPAccessoryContent(
                8, SOPAccessoryType.DeviceInformationAccessoryData, new DeviceInformationAccessoryData(device)).toAccessoryData();
        XMLOutputter out = new XMLOutputter();
        // Device information is compared as serialised XML, so every attribute must survive.
        assertEquals(out.outputString(device.toJDomDocument()), out.outputString(reply.mDeviceInformation.toJDomDocument()));
    }

    @Test
    public void unreadablePayloadIsDropped() {
        // an unknown type code (99), and a string whose length runs past the payload
        byte[] unknownType = {99, 0, 1, 2, 3};
        byte[] truncatedString = {2, 0, 50, 0, 0, 0, 'a', 'b'};
        for (byte[] payload : new byte[][] {unknownType, truncatedString}) {
            // toAccessoryData must return null rather than throw for each malformed payload, even
            // though the declared type is a known one.
            assertNull(new SOPAccessoryContent(9, SOPAccessoryType.SignatureTaskAccessoryData, payload).toAccessoryData());
        }
    }
}
