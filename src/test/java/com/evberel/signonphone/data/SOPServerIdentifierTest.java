package com.evberel.signonphone.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A desktop's LAN announcement (UDP text or DNS-SD name) gives its name and port; others are dropped. */
@RunWith(RobolectricTestRunner.class)
public class SOPServerIdentifierTest {

    @Test
    public void announcementsGiveNameAndPort() {
        // UDP text, and the DNS-SD service name with the type that SOPLanCommunication appends
        for (String message : new String[] {"Office PC:5043", "Office PC:5043._sop._tcp"}) {
            SOPServerIdentifier desktop = new SOPServerIdentifier("127.0.0.1", message);
            assertTrue(message, desktop.mValidServiceIdentifier);
            assertEquals("Office PC", desktop.getDisplayName());
            assertEquals("5043", desktop.getService());
            assertEquals("127.0.0.1", desktop.getHostName());
        }
    }

    @Test
    public void malformedAnnouncementsAreNotListed() {
        for (String message : new String[] {"Office PC", "Office PC:", ":5043", "Office PC:0", "Office PC:70000", "Office PC:50a3"}) {
            assertFalse(message, new SOPServerIdentifier("127.0.0.1", message).mValidServiceIdentifier);
        }
    }
}
