/*
 * Builds a fixed three-packet signature from fixed device information and checks that it survives
 * writing to XML and reading back, under both packing methods. The method follows the device's
 * channels: with AzimuthSupported off, packagingInfo is "1", and with it on, it is "2". Channels
 * that method 1 does not carry read back as 0.
 */
package com.evberel.signature;

import static org.junit.Assert.assertEquals;

import org.jdom2.Document;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The captured pen packets, packed into the signature data XML that is encrypted and sent. */
@RunWith(RobolectricTestRunner.class)
public class SignatureDataContainerTest {

    /**
     * Pressure and time are supported but azimuth, elevation and pen rotation are not, so by
     * default only x, y, pressure and time are packed.
     */
    static final String DEVICE_XML = "<DeviceInformation version=\"1.0\">"
            + "<Device name=\"Pixel 7\" deviceVersion=\"UQ1A\" deviceId=\"panther\"/>"
            + "<CapturingComponent name=\"SIGNificantSignOnPhone4Android\" version=\"1.0\"/>"
            + "<PhysicalSizeInformation unit=\"points\" width=\"288\" height=\"144\"/>"
            + "<ActiveArea minX=\"0\" minY=\"0\" maxX=\"1000\" maxY=\"400\"/>"
            + "<zAxisInformation supported=\"false\" minValue=\"0\" maxValue=\"0\"/>"
            + "<Pressure supported=\"true\" airmovesSupported=\"false\" minPressure=\"0\" maxPressure=\"1024\"/>"
            + "<TimeInformation supported=\"true\" timeSupportDuringAirmoves=\"false\" fixedSamplingRate=\"false\" samplingRatePointsPerSecond=\"0\"/>"
            + "<Azimuth supported=\"false\"/><Elevation supported=\"false\"/><PenRotation supported=\"false\"/>"
            + "</DeviceInformation>";

    /**
     * Also used by EncryptedSignatureDataContainerTest. The packets include edge values such as a
     * negative x, a pressure equal to maxPressure (1024), a negative pen rotation, and
     * Integer.MAX_VALUE as a time.
     */
    static SignatureDataContainer capture(boolean allChannels) {
        DeviceInformation device = DeviceInformation.FromXmlString(DEVICE_XML);
        device.AzimuthSupported = allChannels;
        Packet[] packets = {
                new Packet(12, 399, (short) 0, (short) 0, 0, (short) 0, (byte) 0, (short) 0),
                new Packet(-3, 250, (short) 7, (short) 1024, 16, (short) 900, (byte) 45, (short) -30),
                new Packet(999, 0, (short) 0, (short) 512, Integer.MAX_VALUE, (short) 0, (byte) 0, (short) 0)};
        return new SignatureDataContainer(device, packets, null);
    }

    @Test
    public void packetsReadBackWithEitherPackingMethod() throws Exception {
        // x, y, pressure and time only (what SigView's device information asks for), or all channels
        for (int method = 1; method <= 2; method++) {
            SignatureDataContainer written = capture(method == 2);
            Document xml = written.toJDomDocument();
            assertEquals(String.valueOf(method), xml.getRootElement().getChild("SignatureData").getAttributeValue("packagingInfo"));

            // The container is rebuilt from its string form, so that text is what must carry every
            // packet.
            SignatureDataContainer read = SignatureDataContainer.FromXml(written.toString());

            assertEquals(written.toString(), read.toString());
            Packet packet = read.getSignatureData()[1];
            assertEquals(-3, packet.getX());
            assertEquals(250, packet.getY());
            assertEquals(1024, packet.getPressure());
            assertEquals(16, packet.getTime());
            // Method 1 does not store azimuth or pen rotation, so 900 and -30 come back as 0.
            assertEquals(method == 2 ? 900 : 0, packet.getAzimuth());
            assertEquals(method == 2 ? -30 : 0, packet.getPenRotation());
            // A time of Integer.MAX_VALUE must survive both packing methods without overflow.
            assertEquals(Integer.MAX_VALUE, read.getSignatureData()[2].getTime());
        }
    }
}
