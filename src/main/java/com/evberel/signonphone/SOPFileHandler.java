/*
 * Persists the current SOPServerIdentifier and SOPCustomer as Java-serialized objects in two files
 * in the app's private storage, reached through AppContext.mContext. Each getter deserializes its
 * object and returns null when nothing was saved or reading fails. Each save replaces the file.
 * Each remove deletes it. Server identifiers of type Accessory are never written.
 */
package com.evberel.signonphone;

import android.content.Context;

import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.signonphone.data.SOPCustomer;
import com.evberel.signonphone.data.SOPServerIdentifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SOPFileHandler {

    /**
     * Read, write and delete for each object must use the same constant to reach the same file.
     */
    private final static String CUSTOMER_FILE_NAME          = "currentCustomer.dat";
    private final static String SERVER_IDENTIFIER_FILE_NAME = "currentServerIdentifier.dat";

    public static SOPServerIdentifier getServerIdentifierFromFile() {
        ObjectInputStream is = null;
        FileInputStream fis = null;
        SOPServerIdentifier serverIdentifier = null;

        try {
            // A missing file throws FileNotFoundException, which is caught below, so the method
            // returns null.
            fis = AppContext.mContext.openFileInput(SERVER_IDENTIFIER_FILE_NAME);
            is = new ObjectInputStream(fis);
            // Corrupt data or an unknown class lands in the IOException/ClassNotFoundException
            // branch and also returns null.
            serverIdentifier = (SOPServerIdentifier) is.readObject();
        } catch (FileNotFoundException e) {
            // nothing saved yet
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed in finally, so the file is released on success and on
            // failure.
            GeneralUtils.closeQuietly(is);
            GeneralUtils.closeQuietly(fis);
        }

        return serverIdentifier;
    }

    public static void saveServiceIdentifierToFile(SOPServerIdentifier serverIdentifier) {

        // For null or Accessory identifiers nothing is written, and any previously saved file
        // stays as it was.
        if (serverIdentifier != null &&
                serverIdentifier.getType() != SOPServerIdentifier.ServerIdentifierType.Accessory) {

            ObjectOutputStream os = null;

            try {
                // MODE_PRIVATE replaces the existing file content rather than appending.
                FileOutputStream fos = AppContext.mContext.openFileOutput(SERVER_IDENTIFIER_FILE_NAME,
                        Context.MODE_PRIVATE);
                os = new ObjectOutputStream(fos);
                os.writeObject(serverIdentifier);
                fos.getFD().sync();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing the ObjectOutputStream also closes the wrapped FileOutputStream.
                GeneralUtils.closeQuietly(os);
            }
        }
    }

    public static void removeServiceIdentifierFile() {
        File file = new File(AppContext.mContext.getFilesDir(), SERVER_IDENTIFIER_FILE_NAME);
        // The boolean result of delete is ignored, so a missing file is silently accepted.
        file.delete();
    }

    public static SOPCustomer getCustomerFromFile() {

        ObjectInputStream is = null;
        FileInputStream fis = null;
        SOPCustomer customer = null;

        try {
            fis = AppContext.mContext.openFileInput(CUSTOMER_FILE_NAME);
            is = new ObjectInputStream(fis);
            customer = (SOPCustomer) is.readObject();
        } catch (FileNotFoundException e) {
            // nothing saved yet
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            GeneralUtils.closeQuietly(is);
            GeneralUtils.closeQuietly(fis);
        }

        return customer;
    }

    /**
     * Unlike the server identifier save, this has no null check. A null customer is written as a
     * serialized null, which getCustomerFromFile reads back as null.
     */
    public static void saveCustomerToFile(SOPCustomer customer) {

        ObjectOutputStream os = null;

        try {
            FileOutputStream fos = AppContext.mContext.openFileOutput(CUSTOMER_FILE_NAME,
                    Context.MODE_PRIVATE);
            os = new ObjectOutputStream(fos);
            os.writeObject(customer);
            fos.getFD().sync();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            GeneralUtils.closeQuietly(os);
        }
    }

    public static void removeCustomFile() {
        File file = new File(AppContext.mContext.getFilesDir(), CUSTOMER_FILE_NAME);
        // Deletes the customer file. A missing file is ignored as well.
        file.delete();
    }

}
