/*
 * Runs the VPN executable as a child process, using arguments built from the config, and adds the
 * app's library directories to LD_LIBRARY_PATH. Standard error is merged into standard output, and
 * this thread reads the combined output line by line until it ends. Each line goes to the config's
 * log and to logcat. Two recognized message patterns update the connecting-step text for the
 * config's alias. stopProcess destroys the child and does nothing before the process has been
 * started.
 */
package com.welrevia.sslvpn;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * @brief The vpn thread
 *        It starts the vpn binary as a separate process and forwards its output to the log.
 */

public class ThreadVPN extends Thread {
    private static final String TAG = "T:ThreadVPN";
    private VpnConfig mConfig;
    private Context mContext;
    private String[] mArgv;
    private String mNativeDir;
    private Process mProcess;

    public ThreadVPN(Context context, VpnConfig config) {
        super();
        mContext = context;
        mConfig = config;
        // The argument list and native library directory are fixed at construction, so config
        // changes made after that do not reach the process.
        mArgv = mConfig.buildSSLvpnArgv(mContext);
        mNativeDir = mContext.getApplicationInfo().nativeLibraryDir;
    }

    /**
     * Does nothing when no process was started.
     */
    public void stopProcess() {
        if (mProcess != null) mProcess.destroy();
    }

    public void run() {
        try {
            Log.v(TAG, "Starting ThreadVPN");
            startSSLVPNThreadArgs(mArgv);
            // Also logged when startSSLVPNThreadArgs returns after a read error.
            Log.v(TAG, "Giving up");
        } catch (Exception e) {
            // Catches runtime failures too, such as a start that fails outside the IOException
            // path or a substring error on an unexpected output line.
            Log.e(TAG, "Got Exception:" + e.getLocalizedMessage());
        } finally {
            Log.i(TAG, "Exiting");
        }
    }

    private void startSSLVPNThreadArgs(String[] argv) {
        ProcessBuilder pb = new ProcessBuilder(argv);

        String lbpath = null;
        // Swaps the "/cache/" plus executable-name part of argv[0] for "/lib", for example
        // ".../cache/NAME" becomes ".../lib". If argv[0] lacks that text, it stays unchanged.
        String applibpath = argv[0].replace("/cache/" + VpnConfig.getExecutableName(), "/lib");

        String lbpathenv = pb.environment().get("LD_LIBRARY_PATH");
        if (lbpathenv == null)
            lbpath = applibpath;
        else
            lbpath = lbpathenv + ":" + applibpath;

        // The native library directory is appended only when it differs from the derived path, so
        // the same directory is not listed twice.
        if (!applibpath.equals(mNativeDir)) {
            lbpath = lbpath + ":" + mNativeDir;
        }

        pb.environment().put("LD_LIBRARY_PATH", lbpath);
        // With the streams merged, one reader drains all output, and no separate stderr pipe is
        // left unread.
        pb.redirectErrorStream(true);
        try {
            mProcess = pb.start();
            // Close the output, since we don't need it
            mProcess.getOutputStream().close();
            InputStream in = mProcess.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String logline;
            while ((logline = br.readLine()) != null) {
                SSLVPN.logMessage(mConfig, "", logline);
                Log.d(TAG, logline);
                // Both fragments must appear in the same line for the reconnect step to be shown.
                if (logline.indexOf("TCP: connect to [AF_INET]") != -1
                        && logline.indexOf("failed, will try again in 5 seconds: No route to host") != -1) {
                    SSLVPN.updateConnectingStepString(mConfig.mAlias,
                            R.string.reconnect, logline, mContext);
                } else if (logline.indexOf("Attempting to establish TCP connection with [AF_INET]") != -1) {
                    String host = logline.substring(logline.indexOf("[AF_INET]") + 9,
                            logline.lastIndexOf(' '));
                    SSLVPN.updateConnectingStepString(mConfig.mAlias,
                            R.string.tcp_establish, host, mContext);
                }
            }
            // Reached only once the process has closed its output and readLine returned null.
            br.close();

        } catch (IOException e) {
            SSLVPN.logMessage(mConfig, "",
                    "Error reading from output of SSLVPN process"
                            + e.getLocalizedMessage());
            Log.e(TAG, "Error reading from output of SSLVPN process:" + e.getLocalizedMessage());
            // After a read failure, the child is destroyed so it does not keep running with nobody
            // reading its output.
            stopProcess();
            return;
        }
    }
}
