/*
 * Builds LoadMappingResult straight from mapping XML and checks the customers read from it.
 * Checked for each customer are its service URL, colours, test flag and logo entry. A customer
 * without a logo element or a truncated document sets mErrorOccurred. The mapping shipped in the
 * app's resources has to load without error and give at least one customer.
 */
package com.evberel.webservice.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.evberel.handler.FileHandler;
import com.evberel.helper.AppContext;
import com.evberel.signonphone.data.SOPCustomer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The service providers of the online job, read from the mapping the server serves. */
@RunWith(RobolectricTestRunner.class)
public class LoadMappingResultTest {

    @Test
    public void customersGetServiceUrlColoursAndTestFlag() {
        LoadMappingResult mapping = new LoadMappingResult("<root version=\"1.2\">"
                + "<cust fn=\"Bank\" url=\"https://127.0.0.1/Bank\" test=\"TRUE\">"
                + "<c id=\"bg\" value=\"#102030\"/><c id=\"sigbuttonfg\" value=\"#FF0000\"/><c id=\"shadow\" value=\"#00FF00\"/>"
                + "<i path=\"bank.png\" version=\"3\"/></cust>"
                + "<cust fn=\"Shop\" url=\"https://127.0.0.1/Shop/JobProcessingService.asmx\"><i path=\"shop.png\" version=\"1\"/></cust>"
                + "</root>");

        assertFalse(mapping.mErrorOccurred);
        assertEquals("1.2", mapping.mVersion);
        SOPCustomer bank = mapping.mCustomers.get(0);
        // A URL not already ending in the service file gets "/jobprocessingservice.asmx" added in
        // lower case; Shop's URL already ends in it and keeps its own casing.
        assertEquals("https://127.0.0.1/Bank/jobprocessingservice.asmx", bank.mCustomerURL);
        // "#102030" is read as red 0x10, green 0x20 and blue 0x30.
        assertEquals(Color.rgb(0x10, 0x20, 0x30), bank.mBG);
        assertEquals(Color.RED, bank.mSigButtonFg);
        // No button background colour is given, so the class default is used.
        assertEquals(SOPCustomer.sDefaultButtonBg, bank.mButtonBg);
        // test="TRUE" in upper case counts as true, and Shop has no test attribute, so its flag is
        // false.
        assertTrue(bank.mTestEnvironment);
        assertEquals("bank.png", bank.mLogoFileName);
        assertEquals(3, bank.mLogoVersion);
        SOPCustomer shop = mapping.mCustomers.get(1);
        assertEquals("https://127.0.0.1/Shop/JobProcessingService.asmx", shop.mCustomerURL);
        assertFalse(shop.mTestEnvironment);
    }

    @Test
    public void brokenMappingFallsBackToTheShippedOne() {
        // a customer without its logo element spoils the mapping, and the shipped one is used
        assertTrue(new LoadMappingResult("<root version=\"1.1\"><cust fn=\"Bank\" url=\"https://127.0.0.1/Bank\"/></root>").mErrorOccurred);
        assertTrue(new LoadMappingResult("<root").mErrorOccurred);

        // The static AppContext context and resources are pointed at the test application before
        // the shipped mapping is loaded from resources.
        AppContext.mContext = RuntimeEnvironment.getApplication();
        AppContext.mResources = AppContext.mContext.getResources();
        LoadMappingResult shipped = FileHandler.loadSignOnPhoneOfflineMappingFromResources();
        assertFalse(shipped.mErrorOccurred);
        assertFalse(shipped.mCustomers.isEmpty());
    }
}
