/*
 * Answers connectivity questions through ConnectivityManager on AppContext.mContext and checks
 * reachability by running the system ping binary. The currentlyUses methods look only at the
 * active network, while isNetworkAvailable and isWifiConnected accept any connected network of the
 * matching type. ping wraps a PingThreadRunnable in a PingThread, sets the target and calls run
 * directly. The ping process therefore runs and is waited for on the caller's thread, and the
 * result is read back from the runnable's flag.
 */
package com.evberel.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class Network {
    /**
     * Reachability targets that callers can pass to ping: two public DNS resolver addresses and a
     * host name.
     */
    public final static String ANYCAST_IP = "4.2.2.1";
    public final static String GOOGLE_DNS_IP = "8.8.8.8";

    public final static String GOOGLE_COM = "www.google.com";

    @SuppressLint("NewApi")
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        ArrayList<NetworkInfo> networkInfos = new ArrayList<NetworkInfo>();
        for (android.net.Network network : connectivityManager.getAllNetworks()) {
            networkInfos.add(connectivityManager.getNetworkInfo(network));
        }

        try {
            for (NetworkInfo netInfo : networkInfos) {
                if (netInfo != null) {
                    if ((netInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                            netInfo.getType() == ConnectivityManager.TYPE_MOBILE ||
                            netInfo.getType() == ConnectivityManager.TYPE_ETHERNET) && netInfo.isConnected()) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            SIGNificantLog.w("Is network available check crashed", ex);
        }

        // Reached when nothing matched or when the loop threw; both cases return false.
        SIGNificantLog.w("Device is to no network connected");
        return false;
    }

    /**
     * Only the active network's type counts, so a device with connected Wi-Fi but mobile data as
     * its default network returns false here.
     */
    public static boolean currentlyUsesWifi() {
        Context context = AppContext.mContext;
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        return (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }

    public static boolean currentlyUsesMobile() {
        Context context = AppContext.mContext;
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        return (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    public static boolean currentlyUsesEthernet() {
        Context context = AppContext.mContext;
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        return (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    /**
     * Determines whether there is a WiFi connection available.
     *
     * @return true, if there is a WiFi connection available.
     */
    public static boolean isWifiConnected() {
        Context context = AppContext.mContext;
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);

        // Asks for the Wi-Fi network specifically, so this can be true while another network is
        // the active one.
        NetworkInfo wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.isConnected();
    }

    /**
     * Returns the name of the WiFi network the device is currently connected to, or <code>null</code> otherwise.
     *
     * @return Name of WiFi network the device is to connected, or <code>null</code> otherwise.
     */
    @SuppressLint("MissingPermission")
    public static String getWifiName() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) AppContext.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wiFiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wiFiInfo != null) {
            String extraInfo = wiFiInfo.getExtraInfo();
            // The SSID arrives wrapped in quotes, which are stripped: "\"Office\"" becomes Office.
            return extraInfo != null ? extraInfo.replaceAll("\"", "") : null;
        }

        return null;
    }

    /**
     * Blocks the caller for one ping and returns true only when the ping process exits with 0
     * within the wait.
     */
    public static boolean ping(String ip) {
        PingThread pThread = new PingThread(new PingThreadRunnable());
        return pThread.ping(ip);

    }

    private static class PingThread extends Thread {

        private PingThreadRunnable mRunnable;

        public PingThread(PingThreadRunnable runn) {
            mRunnable = runn;
        }

        public boolean ping(String ip) {

            if (mRunnable == null) {
                mRunnable = new PingThreadRunnable();
            }

            mRunnable.setPingIP(ip);

            // run is invoked directly rather than start, so the runnable executes synchronously
            // and hasInternet is settled when read on the next line.
            run();

            return mRunnable.hasInternet();
        }

        @Override
        public void run() {
            super.run();

            if (mRunnable != null) {
                mRunnable.run();
            }
        }
    }

    private static class PingThreadRunnable implements Runnable {

        /**
         * Starts false and changes only after a completed wait, so an exception during exec or
         * waiting leaves a fresh runnable at false.
         */
        private boolean mHasInternet = false;
        private String mPingIp = GOOGLE_COM;

        @Override
        public void run() {
            executePing();
        }

        public void executePing() {
            try {
                // -c 1 sends one echo request and -w 1 ends ping after one second, so exit status
                // 0 means that reply arrived.
                String fullPingCammand = "/system/bin/ping -c 1 -w 1 " + mPingIp;

                Runtime run = null;
                try {
                    run = Runtime.getRuntime();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Process proc = null;

                if (run != null) {
                    proc = run.exec(fullPingCammand);
                } else {
                    proc = new ProcessBuilder()
                            .command(fullPingCammand)
                            .redirectErrorStream(false)
                            .start();
                }


                // Process.waitFor with a timeout exists from API 26. There the wait is capped at
                // 1500 ms and a timeout counts as no connection; older versions wait for the
                // process with no limit.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (proc.waitFor(1500, TimeUnit.MILLISECONDS)) {
                        switch (proc.exitValue()) {
                            case 0:
                                mHasInternet = true;
                                break;
                            default:
                                mHasInternet = false;
                                break;
                        }
                    } else {
                        mHasInternet = false;
                    }
                } else {
                    int mExitValue = proc.waitFor();

                    switch (mExitValue) {
                        case 0:
                            mHasInternet = true;
                            break;
                        default:
                            mHasInternet = false;
                            break;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public boolean hasInternet() {
            return mHasInternet;
        }

        public void setPingIP(String ip) {
            mPingIp = ip;
        }
    }

}
