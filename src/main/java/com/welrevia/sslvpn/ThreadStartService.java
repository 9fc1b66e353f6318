/*
 * Runs on its own thread to make sure the VPN executable for the device's CPU ABI has been copied
 * from the app assets into the cache directory and marked executable. Only after that does it
 * start ServiceSSLVPN, passing the config's path as an extra whose key is the package name plus
 * ".path". When extraction fails, the error is logged and the service is not started.
 */
package com.welrevia.sslvpn;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ThreadStartService extends Thread {

    private Context mContext;
    private VpnConfig mConfig;

    public ThreadStartService(Context applicationContext, VpnConfig config) {
        mContext = applicationContext;
        mConfig = config;
    }

    @Override
    public void run() {
        if (!writeMiniVPN()) {
            SSLVPN.logMessage(mConfig, "", "Error writing minivpn binary");
            return;
        }
        Intent mServiceSSLVPNIntent = new Intent(mContext, ServiceSSLVPN.class);
        mServiceSSLVPNIntent.putExtra(mContext.getPackageName() + ".path", mConfig.mPath);
        mContext.startService(mServiceSSLVPNIntent);
    }

    private boolean writeMiniVPN() {
        String vpnBinaryName = VpnConfig.getExecutableName();
        // The cache file keeps the plain executable name with no ABI suffix, so the reuse check
        // below finds it whatever asset it came from.
        File mvpnout = new File(mContext.getCacheDir(), vpnBinaryName);
        SSLVPN.logMessage(mConfig, "", "[arch] " + vpnBinaryName + "." + Build.CPU_ABI);

        // Reuse an already extracted executable binary
        if (mvpnout.exists() && mvpnout.canExecute()) {
            return true;
        }

        IOException primaryError = null;
        try {
            InputStream in;
            try {
                in = mContext.getAssets().open(vpnBinaryName + "." + Build.CPU_ABI);
            } catch (IOException e) {
                // Fall back to the binary for the secondary ABI
                primaryError = e;
                in = mContext.getAssets().open(vpnBinaryName + "." + Build.CPU_ABI2);
            }
            // Try-with-resources closes both the asset stream and the output file even when a read
            // or write throws, and the IOException still reaches the outer catch.
            try (InputStream src = in; FileOutputStream out = new FileOutputStream(mvpnout)) {
                byte[] buf = new byte[4096];
                // The loop stops when read returns -1 at end of stream.
                for (int len = src.read(buf); len > 0; len = src.read(buf)) {
                    out.write(buf, 0, len);
                }
            }
            // A false result from setExecutable is returned without any log line.
            return mvpnout.setExecutable(true);
        } catch (IOException e) {
            // primaryError is set only when the primary ABI asset could not be opened, so both
            // open failures are logged when the fallback also fails.
            if (primaryError != null) {
                SSLVPN.logMessage(mConfig, "", primaryError.getLocalizedMessage());
            }
            SSLVPN.logMessage(mConfig, "", e.getLocalizedMessage());
            return false;
        }
    }
}
