/*
 * Keeps one VPN profile in memory, loads it from a text file mixing OpenVPN-style directives with
 * "#KEY=value" lines, writes it back in the same shape, and generates a separate client config and
 * argument vector for the bundled executable. Loading runs the inner parser over the file, which
 * sets fields on this object; the constructor, LoadFile and ReloadFile then derive the host and
 * port lists and the selected server from what was read. Each #KEY= line getConfigFile emits is a
 * prefix the parser checks, so adding a saved field means changing both. Connection details live
 * in a VpnInfo that is written out only while connected.
 */
package com.welrevia.sslvpn;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class VpnConfig implements Serializable {

    private static final long serialVersionUID = -1807816330083623774L;
    private static final String TAG = "C:VpnConfig";
    /**
     * File name of the generated client config inside the app cache directory.
     */
    private static final String SSLVPNCONFIGFILE = "sslvpn.conf";

    public static final String PIEMINIVPN = "pieminivpn";
    public static final String MINIVPN = "minivpn";
    /**
     * Name of the management socket that getMinivpnConfig places in the cache directory.
     */
    public static final String MGMTSOCKET = "mgmtsocket";
    /**
     * Prefix marking that a certificate or key field holds the PEM text itself, read from a <ca>,
     * <cert> or <key> block, rather than a file path; insertFileData checks it to choose the
     * output form.
     */
    public static final String INLINE_TAG = "[[INLINE]]";

    /**
     * Runtime details of the active connection; getConfigFile writes them only while mIsConnected
     * is true and otherwise replaces this object with an empty one.
     */
    public VpnInfo mInfo = new VpnInfo();

    public String mAlias = new String(); //UI顯示
    public String mPath = new String();  //CONFIG儲存完整路徑
    public String mID = new String();    //CONFIG資訊彙整檔名列表的檔名

    /**
     * Controls whether redirect-gateway is emitted; the parser turns it on or off from the
     * matching line, and ReloadFile clears it first so a file without that line leaves it off.
     */
    public boolean mRemoteGateway = true;

    public boolean mSaveUserPass = false; //是否保存帳號密碼在檔案內


    /*資訊*/
    public boolean mIsConnected = false;     //是否正在連線
    public String mConnectStartTime = new String();   //開始連線時間

    /**  配置設定**/
    public String mServerName = new String();
    public String mServerPort = new String();

    //連線設定
    public String mServerNameSelect = new String();
    public String mServerPortSelect = new String();

    public String mEboard = new String();//eBoard

    /**
     * Held as plain text in memory; getConfigFile stores both credentials through Encrypt.
     */
    public String mUsername = new String();
    public String mPassword = new String();

    /**
     * Hosts and ports that random mode crosses into remote lines; an empty host list falls back to
     * mServerName after loading.
     */
    public List<String> mMultipleIp = new ArrayList<>();
    public List<String> mMultiplePort = new ArrayList<>();

    /**
     * Count of consecutive ports starting at mServerPort; with port 443 and range 3 the loaders
     * add 443, 444 and 445, and 1 means only mServerPort itself.
     */
    public int mPortRange = 1;

    /**
     * Log level written as the verb directive in both generated configs.
     */
    public int mVerb = 3;

    public String mClientCertFile = new String();
    public String mClientKeyFile = new String();
    public String mCaFile = new String();
    public boolean mIsRandom = true; //連線順序排列順序固定或隨機， TRUE->隨機  FALSE->固定


    public VpnConfig() {
    }

    /**
     * Parses configpath into this object, then fills in the derived lists. With
     * logicBasedOnFilepath set, the alias is the file name between the last '/' and the last '.',
     * uppercased, so /x/office.conf gives OFFICE; a path with no '.' after its last '/' makes
     * substring throw. A null path leaves every field at its default.
     */
    public VpnConfig(String configpath, boolean logicBasedOnFilepath) {
        if (configpath != null) {
            new ConfigParser(this, configpath);
            if (logicBasedOnFilepath) {
                mAlias = configpath.substring(configpath.lastIndexOf('/') + 1, configpath.lastIndexOf('.')).toUpperCase();
                mPath = configpath;
            }

            if (mMultipleIp.isEmpty())
                mMultipleIp.add(mServerName);
            // Integer.valueOf throws NumberFormatException if mServerPort is not numeric, and a
            // range below 1 adds no ports at all.
            if (mPortRange == 1)
                mMultiplePort.add(mServerPort);
            else
                for (int i = 0; i < mPortRange; i++)
                    mMultiplePort.add(String.valueOf(Integer.valueOf(mServerPort).intValue() + i));
            // A file without the #SSLVPN_NAME_SELECT or #SSLVPN_PORT_SELECT lines uses the remote
            // line's server and port as the fixed-order choice.
            if (mServerNameSelect.isEmpty())
                mServerNameSelect = mServerName;
            if (mServerPortSelect.isEmpty())
                mServerPortSelect = mServerPort;
        }
    }

    //根據Android版本取得不同的VPN執行檔
    public static String getExecutableName() {
        // Jelly Bean (API 16) and later get the pieminivpn name, earlier releases minivpn; the
        // name is used both as the cached file and as the last part of argv[0].
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return PIEMINIVPN;
        } else {
            return MINIVPN;
        }
    }

    /**
     * Returns false for a null or nonexistent path, and true otherwise even if the parser logged a
     * read error. Unlike ReloadFile it does not reset mMultipleIp or mMultiplePort first, so
     * derived entries are appended to whatever the lists already hold.
     */
    public boolean LoadFile(String configpath) {
        if (configpath != null) {
            if (new File(configpath).exists() == false) {
                return false;
            }
            new ConfigParser(this, configpath);

            if (mMultipleIp.isEmpty())
                mMultipleIp.add(mServerName);
            if (mPortRange == 1)
                mMultiplePort.add(mServerPort);
            else
                for (int i = 0; i < mPortRange; i++)
                    mMultiplePort.add(String.valueOf(Integer.valueOf(mServerPort).intValue() + i));

            if (mServerNameSelect.isEmpty())
                mServerNameSelect = mServerName;
            if (mServerPortSelect.isEmpty())
                mServerPortSelect = mServerPort;

            return true;
        } else {
            return false;
        }

    }

    /**
     * Re-reads mPath into this same object. Lists, credentials and the gateway flag are reset
     * beforehand because the parser only sets values for lines present in the file; every other
     * field keeps its current value when its line is absent.
     */
    public void ReloadFile() {
        mMultipleIp = new ArrayList<>();
        mMultiplePort = new ArrayList<>();
        mUsername = "";
        mPassword = "";
        mRemoteGateway = false; //把此變數都先設為false 再透過parseline來設為true
        new ConfigParser(this, mPath);
        if (mMultipleIp.isEmpty())
            mMultipleIp.add(mServerName);
        if (mPortRange == 1)
            mMultiplePort.add(mServerPort);
        else
            for (int i = 0; i < mPortRange; i++)
                mMultiplePort.add(String.valueOf(Integer.valueOf(mServerPort).intValue() + i));

        if (mServerNameSelect.isEmpty())
            mServerNameSelect = mServerName;
        if (mServerPortSelect.isEmpty())
            mServerPortSelect = mServerPort;
    }





    /**
     * Writes getConfigFile() to configpath, replacing any existing content, and returns false on a
     * null path or an I/O error. Synchronized, so concurrent calls on one object write one at a
     * time; building the text also discards mInfo when not connected.
     */
    public synchronized boolean WriteToFile(String configpath) {
        if (configpath == null)
            return false;
        try (FileWriter writer = new FileWriter(configpath)) {

            writer.write(getConfigFile());
            writer.flush();

        } catch (IOException e) {
            e.printStackTrace();
            Log.e("VpnConfig", "Got Exception WriteToFile:" + e.getLocalizedMessage());
            return false;
        }
        return true;
    }

    /**
     * Writes back to the path the profile was loaded from or last given in mPath.
     */
    public boolean WriteToFile() {
        return WriteToFile(mPath);
    }

    /**
     * Builds the config handed to the executable: a management socket in cacheDir with password
     * query and hold, then connection, remote, protocol and certificate directives. In random mode
     * every host is paired with every port; up to 64 pairs are all written, while more are
     * replaced by 64 draws with replacement, so 10 hosts times 8 ports (80 pairs) gives 64 lines
     * that may repeat, followed by remote-random. Fixed mode writes only the selected server and
     * port.
     */
    public String getMinivpnConfig(String cacheDir) {
        String config = "";
        config += "# Enables connection to GUI\n";
        config += "management ";
        config += cacheDir + "/" + MGMTSOCKET;
        config += " unix\n";
        config += "management-query-passwords\n";
        config += "management-hold\n\n";

        config += "client\n";
        config += "verb " + mVerb + "\n";
        config += "connect-retry-max 5\n";
        config += "resolv-retry 5\n";
        if (mRemoteGateway) config += " redirect-gateway\n";
        config += "dev tun\n";
        if (mIsRandom) {
            List<String> multiIpPortList = new ArrayList<>();
            for (String ip : mMultipleIp) {
                for (String port : mMultiplePort) {
                    multiIpPortList.add("remote " + ip + " " + port + "\n");
                }
            }
            //隨機取得IP and PORT
            if (multiIpPortList.size() <= 64)
                for (int i = 0; i < multiIpPortList.size(); i++)
                    config += multiIpPortList.get(i);
            else
                for (int i = 0; i < 64; i++)
                    config += multiIpPortList.get((int) (Math.random() * multiIpPortList.size()));

            config += "remote-random\n";
        } else {
            config += "remote ";
            config += mServerNameSelect;
            config += " ";
            config += mServerPortSelect;
            config += "\n";
        }

        config += "proto tcp\n";
        config += "auth-user-pass\n";

        // Each becomes an inline block or an escaped path depending on whether the field starts
        // with INLINE_TAG.
        config += insertFileData("ca", mCaFile);
        config += insertFileData("key", mClientKeyFile);
        config += insertFileData("cert", mClientCertFile);

        config += "comp-lzo\n";
        config += "nobind\n";
        config += "cipher AES-128-CBC\n";


        return config;
    }


    /**
     * Produces the saved-profile text ConfigParser reads back: #KEY= metadata, one remote line,
     * credentials passed through Encrypt when non-empty, list fields and connection info, then a
     * fixed block of client directives and the certificate data. When not connected it also
     * replaces mInfo with an empty VpnInfo.
     */
    public String getConfigFile() {
        String config = "";
        config += "#CONFIGS_ID=";
        config += mID;
        config += "\n";
        config += "#ALIAS=";
        config += mAlias;
        config += "\n";
        config += "#CONFIGS_PATH=";
        config += mPath;
        config += "\n";
        config += "#ONLINE=";
        config += mIsConnected ? "TRUE" : "FALSE";
        config += "\n";
        config += "#STARTTIME=";
        config += mConnectStartTime;
        config += "\n";

        config += "remote ";
        config += mServerName;
        config += " ";
        config += mServerPort;
        config += "\n";

        config += "#SSLVPN_NAME_SELECT=";
        config += mServerNameSelect;
        config += "\n";
        config += "#SSLVPN_PORT_SELECT=";
        config += mServerPortSelect;
        config += "\n";
        // The parser trims lines, so the leading-space form is read back as redirect-gateway; the
        // commented form turns the flag off.
        if (mRemoteGateway) config += " redirect-gateway\n";
        else config += "# redirect-gateway\n";
        config += "auth-user-pass\n";
        if (!mEboard.isEmpty()) {
            config += "#EBOARD=";
            config += mEboard;
            config += "\n";
        }
        config += "#SSLVPN_SAVE_UP=";
        if (mSaveUserPass) config += "TRUE\n";
        else config += "FALSE\n";

        // Empty credentials are left out entirely, so a reload keeps the empty strings ReloadFile
        // set.
        if (!mUsername.isEmpty()) {
            config += "#SSLVPN_AUTH_USERNAME=";
            config += Encrypt(mUsername);
            config += "\n";
        }
        if (!mPassword.isEmpty()) {
            config += "#SSLVPN_AUTH_PASSWORD=";
            config += Encrypt(mPassword);
            config += "\n";
        }

        // Each host is followed by ';', giving a.com;b.com; and the parser's split drops the
        // trailing empty piece.
        if (!mMultipleIp.isEmpty()) {
            config += "#MULTIPLE_IP=";
            for (String ip : mMultipleIp) {
                config += ip;
                config += ";";
            }
            config += "\n";
        }
        // A range of 1 is the field's default, so only other values are written.
        if (mPortRange != 1) {
            config += "#PORT_RANGE=";
            config += String.valueOf(mPortRange);
            config += "\n";
        }
        config += "#SSLVPN_RANDOM_CONNECT=";
        if (mIsRandom) config += "TRUE\n";
        else config += "FALSE\n";

        // INFO lines exist only while connected; DNS and route lists use the same trailing ';'
        // form as the host list.
        if (mIsConnected) {
            config += "#INFO_LOCALIP=";
            config += mInfo.mLocalIP.mIp;
            config += "\n";
            config += "#INFO_MTU=";
            config += String.valueOf(mInfo.mMtu);
            config += "\n";

            config += "#INFO_DNS=";
            for (String dns : mInfo.mDnslist) {
                config += dns;
                config += ";";
            }
            config += "\n";

            config += "#INFO_Route=";
            for (String route : mInfo.mRoutes) {
                config += route;
                config += ";";
            }
            config += "\n";
        } else {
            //當連線結束後需要把info清空
            mInfo = new VpnInfo();
        }

        // Apart from verb and the certificate blocks, nothing from here on is read by the parser;
        // these lines are rewritten the same way on every save.
        config += "####################\n";
        config += "client\n";
        config += "dev tun\n";
        config += "proto tcp\n";
        config += "nobind\n";
        config += "persist-key\n";
        config += "remote-cert-tls server\n";
        config += "comp-lzo\n";
        config += "verb " + mVerb + "\n";
        config += "tls-client\n";
        config += "cipher AES-128-CBC\n";

        config += insertFileData("ca", mCaFile);
        config += insertFileData("key", mClientKeyFile);
        config += insertFileData("cert", mClientCertFile);
        return config;
    }

    /**
     * Usable only when server, port and all three certificate fields are non-empty; it does not
     * look at the files or their contents.
     */
    public boolean isValid() {
        return !(mServerName.isEmpty() || mServerPort.isEmpty()
                || mClientCertFile.isEmpty() || mClientKeyFile.isEmpty() || mCaFile.isEmpty());
    }

    /**
     * Renders one certificate directive: null gives text such as "ca missing", an INLINE_TAG value
     * becomes <ca> ... </ca> around the stored text, whose lines already end in newlines, and
     * anything else is treated as a path and passed through EscapeChar.
     */
    private String insertFileData(String cfgentry, String filedata) {
        if (filedata == null) {
            return String.format("%s %s\n", cfgentry, "missing");

        } else if (filedata.startsWith(INLINE_TAG)) {
            String content = filedata.substring(INLINE_TAG.length());
            return String.format("<%s>\n%s</%s>\n", cfgentry, content, cfgentry);

        } else {
            return String.format("%s %s\n", cfgentry, EscapeChar(filedata));
        }

    }

    /**
     * Reads a profile file into the given VpnConfig during construction. Each line goes to
     * parseline, which may pull further lines from the same reader for inline certificate blocks,
     * so the outer loop resumes after the closing tag. Only IOException is caught and logged,
     * keeping whatever was parsed so far; a missing file therefore changes nothing.
     */
    private class ConfigParser implements Serializable {
        private static final long serialVersionUID = -4396732749793183066L;
        private VpnConfig mConfig;

        private ConfigParser(VpnConfig config, String filename) {
            mConfig = config;
            try (FileInputStream fstream = new FileInputStream(filename)) {
                InputStreamReader inputStreamReader = new InputStreamReader(fstream);
                BufferedReader br = new BufferedReader(inputStreamReader);

                String line;
                while ((line = br.readLine()) != null) {
                    parseline(line, br);
                }
                br.close();
            } catch (IOException e) {
                Log.e(TAG, "Got Exception:" + e.getLocalizedMessage());
            }

        }

        /**
         * Trims the line, ignores blank ones, then takes the first matching prefix and stores the
         * rest; each substring offset equals its prefix length, so renaming a key means changing
         * the offset too. Unknown lines are skipped, and the constructor ignores the return value.
         */
        private boolean parseline(String line, BufferedReader br) {
            line = line.trim();
            if (line.length() == 0) return false;

            if (line.startsWith("#CONFIGS_ID=")) {
                mConfig.mID = line.substring(12);
            } else if (line.startsWith("#ALIAS=")) {
                mConfig.mAlias = line.substring(7);
            } else if (line.startsWith("#CONFIGS_PATH=")) {
                mConfig.mPath = line.substring(14);
            } else if (line.startsWith("#ONLINE=")) {
                mConfig.mIsConnected = line.substring(8).equals("TRUE");
            } else if (line.startsWith("#STARTTIME=")) {
                mConfig.mConnectStartTime = line.substring(11);
            } else if (line.startsWith("#SSLVPN_SAVE_UP=")) {
                mConfig.mSaveUserPass = line.substring(16).equals("TRUE");
            } else if (line.startsWith("#INFO_LOCALIP=")) {
                mConfig.mInfo.mLocalIP = new CIDRIP(line.substring(14), line.substring(14));
            } else if (line.startsWith("#INFO_MTU=")) {
                // A non-numeric value makes Integer.valueOf throw NumberFormatException, which the
                // constructor's IOException handler does not catch, so it leaves the constructor;
                // the same holds for PORT_RANGE and verb.
                mConfig.mInfo.mMtu = Integer.valueOf(line.substring(10));
            } else if (line.startsWith("#INFO_DNS=")) {
                // Empty pieces and entries already present are skipped, so re-reading the same
                // file does not grow the list.
                line = line.replace("#INFO_DNS=", "");
                String[] DnsIp = line.split(";");
                for (String ip : DnsIp) {
                    if (!ip.isEmpty() && !mConfig.mInfo.mDnslist.contains(ip))
                        mConfig.mInfo.mDnslist.add(ip);
                }
            } else if (line.startsWith("#INFO_Route=")) {
                line = line.replace("#INFO_Route=", "");
                String[] routes = line.split(";");
                for (String route : routes) {
                    if (!route.isEmpty() && !mConfig.mInfo.mRoutes.contains(route))
                        mConfig.mInfo.mRoutes.add(route);
                }
            } else if (line.startsWith("redirect-gateway")) {
                // Because the line was trimmed, the " redirect-gateway" form written by
                // getConfigFile arrives here.
                mConfig.mRemoteGateway = true;
            } else if (line.startsWith(" redirect-gateway")) {
                mConfig.mRemoteGateway = true;
            } else if (line.startsWith("#redirect-gateway")) {
                mConfig.mRemoteGateway = false;
            } else if (line.startsWith("# redirect-gateway")) {
                mConfig.mRemoteGateway = false;
            } else if (line.startsWith("remote ")) {
                // Splits on single whitespace after "remote "; the first piece is the host and the
                // second, if any, the port, so "remote host 443" sets both.
                String[] args = line.replace("remote ", "").split("\\s");
                mConfig.mServerName = args[0];
                if (args.length > 1) mConfig.mServerPort = args[1];
            } else if (line.startsWith("#SSLVPN_NAME_SELECT=")) {
                // These two assign the enclosing VpnConfig's fields rather than mConfig's; they
                // are the same object whenever the parser is created with this, as in each call in
                // this class.
                mServerNameSelect = line.substring(20);
            } else if (line.startsWith("#SSLVPN_PORT_SELECT=")) {
                mServerPortSelect = line.substring(20);
            } else if (line.startsWith("#MULTIPLE_IP=")) {
                // Entries are added with no duplicate check; split drops the empty piece after the
                // final ';'.
                line = line.replace("#MULTIPLE_IP=", "");
                String[] Ip = line.split(";");
                for (String ip : Ip) {
                    mConfig.mMultipleIp.add(ip);
                }
            } else if (line.startsWith("#PORT_RANGE=")) {
                mConfig.mPortRange = Integer.valueOf(line.substring(12));
            } else if (line.startsWith("#SSLVPN_RANDOM_CONNECT=")) {
                mConfig.mIsRandom = line.substring(23).equals("TRUE");
            } else if (line.startsWith("#EBOARD=")) {
                mConfig.mEboard = line.substring(8);
            } else if (line.startsWith("#SSLVPN_AUTH_USERNAME=")) {
                // Decrypt applies the same XOR as Encrypt, so the stored text turns back into the
                // original credential.
                mConfig.mUsername = Decrypt(line.substring(22));
            } else if (line.startsWith("#SSLVPN_AUTH_PASSWORD=")) {
                mConfig.mPassword = Decrypt(line.substring(22));
            } else if (line.startsWith("verb ")) {
                mConfig.mVerb = Integer.valueOf(line.substring(5));
            } else if (line.startsWith("<ca>")) {
                mConfig.mCaFile = INLINE_TAG;
                try {
                    while ((line = br.readLine()) != null) {
                        if (line.startsWith("</ca>")) {
                            break;
                        }
                        mConfig.mCaFile += line + "\n";
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Got Exception:" + e.getLocalizedMessage());
                }

            } else if (line.startsWith("<cert>")) {
                // Same block reading as <ca>, ending at a line starting with </cert>.
                mConfig.mClientCertFile = INLINE_TAG;
                try {
                    while (true) {
                        line = br.readLine();
                        if (line == null) {
                            break;
                        } else if (line.startsWith("</cert>")) {
                            break;
                        }
                        mConfig.mClientCertFile += line + "\n";
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Got Exception:" + e.getLocalizedMessage());
                }
            } else if (line.startsWith("<key>")) {

                // Same block reading as <ca>, ending at a line starting with </key>.
                mConfig.mClientKeyFile = INLINE_TAG;
                try {
                    while ((line = br.readLine()) != null) {
                        if (line.startsWith("</key>")) {
                            break;
                        }
                        mConfig.mClientKeyFile += line + "\n";
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Got Exception:" + e.getLocalizedMessage());
                }
            }
            return true;
        }
    }


    /**
     * 簡單的加解密 ...
     */
    public static String Encrypt(String text) {
        // XORs each character with 5; applying it twice restores the input, so 'a' (0x61) becomes
        // 'd' (0x64) and back again.
        char[] temp = text.toCharArray();
        for (int i = 0; i < text.length(); i++) {
            temp[i] = (char) (temp[i] ^ 5);
        }
        return new String(temp);
    }

    public String Decrypt(String text) {
        // Same XOR with 5 as Encrypt, which makes it the inverse.
        char[] temp = text.toCharArray();
        for (int i = 0; i < text.length(); i++) {
            temp[i] = (char) (temp[i] ^ 5);
        }
        return new String(temp);
    }

    /**
     * Backslashes are escaped before quotes and newlines so the backslashes added later are not
     * doubled; the result is quoted when anything changed or it holds a space, so my ca.crt
     * becomes "my ca.crt" while a plain path is returned unchanged.
     */
    public static String EscapeChar(String src) {
        if (src == null) return null;
        String reg = src.replace("\\", "\\\\"); // Escape Escapes first
        reg = reg.replace("\"", "\\\""); // Escape quotes
        reg = reg.replace("\n", "\\n"); // Escape line breaks
        if (!reg.equals(src) || reg.contains(" "))
            return "\"" + reg + "\""; // Quote string if it contains a space or a replacement occured
        else
            return src;
    }


    /**
     * Writes getMinivpnConfig output to sslvpn.conf in the cache directory and returns the command
     * line: executable path, --config with that file, and --script-security 0. A write failure is
     * only logged, and the array is still returned.
     */
    public String[] buildSSLvpnArgv(Context context) {
        String cachedir = context.getCacheDir().getAbsolutePath();
        Vector<String> vpnArgs = new Vector<>();

        try (FileWriter writer = new FileWriter(cachedir + "/" + SSLVPNCONFIGFILE)) {

            writer.write(getMinivpnConfig(cachedir));
            writer.flush();

        } catch (IOException e) {
            Log.e(TAG, "Got Exception:" + e.getLocalizedMessage());
        }
        vpnArgs.add(cachedir + "/" + getExecutableName());
        vpnArgs.add("--config");
        vpnArgs.add(cachedir + "/" + SSLVPNCONFIGFILE);
        vpnArgs.add("--script-security");
        vpnArgs.add("0");

        return vpnArgs.toArray(new String[vpnArgs.size()]);
    }

    /**
     * Removes the cached executable for this Android version if present; a SecurityException from
     * delete is logged, not rethrown.
     */
    public static void DeleteMinivpnInCache(Context context) {
        String miniVPN = VpnConfig.getExecutableName();
        File executableFile = new File(context.getCacheDir().getAbsolutePath(), miniVPN);
        if (executableFile.exists()) {
            try {
                executableFile.delete();
            } catch (SecurityException e) {
                Log.e(TAG, "Got Exception: " + e.getMessage());
            }
        }
    }
}
