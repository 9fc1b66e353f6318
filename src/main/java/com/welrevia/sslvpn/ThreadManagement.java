/*
 * Reads an OpenVPN-style management socket line by line and answers its requests. It releases the
 * hold, supplies credentials, and reports state and byte rates through SSLVPN. For NEED-OK
 * requests it passes interface, route and DNS data to ServiceSSLVPN and sends back the tun
 * descriptor. run joins socket reads, queues any file descriptors that come with them in mFDList,
 * and hands whole lines to processCommand; PROTECTFD requests later use up that queue in order.
 * Replies and signals from other threads all go out through managmentCommand on the same socket.
 */
package com.welrevia.sslvpn;

import android.content.Context;
import android.net.LocalSocket;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.util.LinkedList;

public class ThreadManagement extends Thread {


	private static final String TAG = "T:ThreadManagement";


	public Context mContext;
	private VpnConfig mConfig;
	private LocalSocket mSocket;
	/**
	 * Descriptors received as ancillary data, kept in arrival order; each PROTECTFD request takes
	 * the oldest one.
	 */
	private LinkedList<FileDescriptor> mFDList = new LinkedList<FileDescriptor>();
	private ServiceSSLVPN mService=null;

	/**
	 * Seconds between BYTECOUNT reports; it is sent with the bytecount command and is also the
	 * divisor when rates are computed.
	 */
	private int mBytecountinterval = 2;
	private long mLastIn=0;
	private long mLastOut=0;
	/**
	 * Set once any su command exits with 0; after that, a failed tun open skips the chown step.
	 */
	private boolean mCmfixed=false;
	private String mCurrentstate;
	
	static {
		// Loads the native library that provides rsasign and jniclose.
		System.loadLibrary("opvpnutil");
	}

	/**
	 * Codes passed to SSLVPN.updateStateString to choose which status field is updated.
	 */
	public static final int UPRATE = 1;
	public static final int DOWNRATE = 2;
	public static final int SUCCESS = 3;
	public static final int FAIL = 4;
	public static final int NET_CUT = 5;
	public static final int NOT_ENABLE = 6;
	
	public ThreadManagement(VpnConfig config,LocalSocket socket,ServiceSSLVPN service) {
		this.mContext=service;
		this.mConfig=config;
		this.mSocket=socket;
		this.mService=service;
	}
	
	/**
	 * Writes the text unchanged, so callers must add the trailing newline. IO errors are only
	 * logged, and the caller never learns that a write failed.
	 */
	public void managmentCommand(String cmd) {
		Log.d(ThreadManagement.TAG,"CMD:"+cmd);
		try {
			this.mSocket.getOutputStream().write(cmd.getBytes());
			this.mSocket.getOutputStream().flush();
		} catch (IOException ex) {
			Log.e(ThreadManagement.TAG,"Got Exception:"+ex.getLocalizedMessage());
		}
	}
	
	@Override
	public void run() {
		
			
			InputStream in=null;
			Log.v(ThreadManagement.TAG, "Starting ThreadManagment");
			byte[] buffer = new byte[2048];
			// Holds the text after the last newline so that a line split across two reads is
			// handled only once it is whole.
			String pendingInput = "";
			try {
				in=this.mSocket.getInputStream();
			}catch(IOException ex){
				Log.e(ThreadManagement.TAG,"Got Exception:"+ex.getLocalizedMessage());
				return;
			}
			try {
				while(true){
				    // A return of -1 means the peer closed the socket, which ends the thread.
				    int read=in.read(buffer);
					if(read==-1)
						break;
					FileDescriptor [] fds=null;
					try{
						fds=this.mSocket.getAncillaryFileDescriptors();//fds are sent along with the needok commands
					}catch(IOException ex){
						SSLVPN.logMessage(this.mConfig,"","Error reading fds from socket"+ex.getLocalizedMessage());
						Log.e(ThreadManagement.TAG,"Got Exception-1:"+ex.getLocalizedMessage());
					}
					if(fds!=null){
						for(FileDescriptor fd:fds)
							this.mFDList.add(fd);
					}
					String input = pendingInput + new String(buffer, 0, read, "UTF-8");
			        pendingInput=processInput(input);
				}
			}catch(IOException ex){
				Log.e(ThreadManagement.TAG,"Got Exception-2:"+ex.getLocalizedMessage()+ex.toString());
				// Only an IO error whose message is exactly "Invalid argument" is shown as an
				// execution failure, and in that case the cached minivpn is deleted.
				if("Invalid argument".equals(ex.getMessage())){
					SSLVPN.updateConnectingStepString(this.mConfig.mAlias,R.string.fail,R.string.execution_error_1,this.mContext);
					SSLVPN.updateStateString(this.mConfig.mAlias,FAIL,"",this.mContext);
					VpnConfig.DeleteMinivpnInCache(this.mContext);
				}
			}

	}
	
	/**
	 * Gets the integer fd through the hidden getInt$ method and exempts it from the VPN with
	 * protect. It then releases the local copy through a ParcelFileDescriptor wrapper and
	 * jniclose. Failures are only logged, so the caller still replies ok.
	 */
	private void protectFileDescriptor(FileDescriptor fd) {
		Exception ex = null;
		try {
			Method getInt = FileDescriptor.class.getDeclaredMethod("getInt$");
			int fdint = (Integer) getInt.invoke(fd);
			this.mService.protect(fdint);
			try {
				ParcelFileDescriptor tempFd = ParcelFileDescriptor.fromFd(fdint);
				tempFd.close();
			} catch(IOException e) {
				ex = e;
			}
		if(ex != null)
			Log.e(ThreadManagement.TAG,"Got Exception:"+ex.getLocalizedMessage());
		jniclose(fdint);
		return;
		} catch (NoSuchMethodException e) {
		   ex = e;
		} catch (IllegalArgumentException e) {
		   ex = e;
		} catch (IllegalAccessException e) {
		   ex = e;
		} catch (InvocationTargetException e) {
		   ex = e;
		} 
		Log.e(ThreadManagement.TAG,"Got Exception:"+ex.getLocalizedMessage());
			Log.d("SSLVPN", "Failed to retrieve fd from socket: " + fd);
		SSLVPN.logMessage(this.mConfig,"","Failed to retrieve fd from socket: " + ex.getLocalizedMessage());
	}
	
	/**
	 * Handles every complete line and returns the unfinished rest. Example: "a\r\nb\nc" processes
	 * a, then b, and returns "c".
	 */
	private String processInput(String pendingInput) {
		while(pendingInput.contains("\n")){
			Log.d(ThreadManagement.TAG, pendingInput);
			String[] tokens=pendingInput.split("\\r?\\n",2);
			this.processCommand(tokens[0]);
			if(tokens.length==1)
				pendingInput = "";
			else
				pendingInput = tokens[1];
		}
		return pendingInput;
	}

	private void processCommand(String command) {
		if (command.startsWith(">")&&command.contains(":")) {
			String[] args=command.split(":",2);
			String cmd = args[0].substring(1);
			String argument = args[1];
			if (cmd.equals("HOLD")) {
				this.managmentCommand("hold release\n");//resume openvpn execute
				// The bytecount and state commands switch on the BYTECOUNT and STATE notices that
				// are handled further down.
				this.managmentCommand("bytecount "+this.mBytecountinterval+"\n");//io rate
				this.managmentCommand("state on\n");
			} else if (cmd.equals("PROXY")) {
				this.managmentCommand("proxy NONE\n");
			} else if (cmd.equals("PASSWORD")) {//Need 'Auth' username/password
				processPWCommand(argument);
			} else if (cmd.equals("NEED-OK")) {
				processNeedCommand(argument);
			} else if (cmd.equals("STATE")) {
				processState(argument);
			} else if (cmd.equals("BYTECOUNT")) {
				processByteCount(argument);
			} else if (cmd.equals("FATAL")) {//cafail,keyfail,certfail
				processFatal(argument);
			} else if (cmd.equals("LOG")) {
				String[] parts = argument.split(",", 3);
				// The argument is split into at most three comma-separated fields, and only the
				// third is logged.
				SSLVPN.logMessage(this.mConfig,"",parts[2]);
			} else {
				SSLVPN.logMessage(this.mConfig,"MGMT:","Got unrecognized command" + command);
				Log.i(ThreadManagement.TAG, "Got unrecognized command" + command);
			}
		} else if ((!command.startsWith("SUCCESS:"))&&(command.indexOf("Attempting to establish TCP connection with")==-1)) {
			Log.i(ThreadManagement.TAG, "Got unrecognized line from managment " + command);
		}
	}
	/**
	 * Field 1 of the comma-separated argument chooses the step. For ASSIGN_IP, field 3 gives the
	 * text shown. For CONNECTED, field 2 must start with SUCCESS.
	 */
	private void processState(String argument) {
		String[] parms=argument.split(",",5);
		this.mCurrentstate=parms[1];
		if (this.mCurrentstate.startsWith("RESOLVE")) {
			SSLVPN.updateConnectingStepString(this.mConfig.mAlias,R.string.dns_resolving,this.mConfig.mServerNameSelect,this.mContext);
		} else if(this.mCurrentstate.startsWith("TCP_CONNECT")) {
		} else if(this.mCurrentstate.startsWith("AUTH")) {
			SSLVPN.updateConnectingStepString(this.mConfig.mAlias,R.string.authorizing,this.mConfig.mUsername,this.mContext);
		} else if(this.mCurrentstate.startsWith("ASSIGN_IP")) {
			SSLVPN.updateConnectingStepString(this.mConfig.mAlias,R.string.allocatenetworkresource,parms[3],this.mContext);
		} else if(this.mCurrentstate.startsWith("ADD_ROUTES")) {
			SSLVPN.updateConnectingStepString(this.mConfig.mAlias,R.string.allocatenetworkresource,null,this.mContext);		
		} else if(this.mCurrentstate.startsWith("EXITING")) {
			// Any EXITING state is shown as a username/password failure.
			SSLVPN.updateConnectingStepString(this.mConfig.mAlias,R.string.fail,R.string.username_password,this.mContext);
			SSLVPN.updateStateString(this.mConfig.mAlias,FAIL,"",this.mContext);
		} else if(this.mCurrentstate.startsWith("CONNECTED")) {
			if(parms[2].startsWith("SUCCESS")) {
				// The connected flag is saved to the file here, and onDestroy clears it again.
				this.mConfig.mIsConnected=true;
				this.mConfig.WriteToFile();
				SSLVPN.updateConnectingStepString(this.mConfig.mAlias,R.string.success,"",this.mContext);
				SSLVPN.updateStateString(this.mConfig.mAlias,SUCCESS,"",this.mContext);
			}
		}
	}
	
	private void processFatal(String command) {
		// Only these three FATAL messages update the step; any other FATAL text is ignored.
		if (command.startsWith("Cannot load CA certificate file [[INLINE]]"))
			SSLVPN.updateConnectingStepString(this.mConfig.mAlias,R.string.fail,R.string.cafail,this.mContext);
		else if (command.startsWith("Error: private key password verification failed"))
			SSLVPN.updateConnectingStepString(this.mConfig.mAlias,R.string.fail,R.string.keyfail,this.mContext);
		else if (command.startsWith("Cannot load inline certificate file"))
			SSLVPN.updateConnectingStepString(this.mConfig.mAlias,R.string.fail,R.string.certfail,this.mContext);
	}
	
	/**
	 * Totals arrive as "in,out" and rates are the change since the last report, per second of the
	 * byte-count interval. For example, 1000 then 5000 gives 2000 over 2 seconds. The first report
	 * after construction diffs from 0.
	 */
	private void processByteCount(String command) {
		int comma = command.indexOf(',');
		long in = Long.parseLong(command.substring(0, comma));
		long out = Long.parseLong(command.substring(comma + 1));
		long diffIn = (in - this.mLastIn) / this.mBytecountinterval;
		long diffOut = (out - this.mLastOut) / this.mBytecountinterval;
		this.mLastIn = in;
		this.mLastOut = out;
	    String mIn=String.format(" %8s, %8s / s",humanReadableByteCount(in,false),humanReadableByteCount(diffIn,false));
		String mOut=String.format(" %8s, %8s / s",humanReadableByteCount(out,false),humanReadableByteCount(diffOut,false));
		// Outgoing totals go to UPRATE and incoming totals to DOWNRATE.
		SSLVPN.updateStateString(this.mConfig.mAlias,UPRATE,mOut,this.mContext);
		SSLVPN.updateStateString(this.mConfig.mAlias,DOWNRATE,mIn,this.mContext);
	}
	
	/**
	 * Example with si false: 1536 gives exp 1 (log 1536 / log 1024 ≈ 1.06), prefix "Ki" and " 1.5
	 * KiB". Values below the unit come back as plain bytes, such as "512 B".
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit)
			return bytes + " B";
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format(" %.1f %sB", bytes / Math.pow(unit, exp), pre);
	}
	private void processNeedCommand(String argument) {
		int p1 = argument.indexOf('\'') + 1;
		int p2 = argument.indexOf('\'', p1);
		String needed = argument.substring(p1, p2);
		String extra = argument.split(":", 2)[1];
		String status = "ok";
		if (needed.equals("PROTECTFD")) {
			// Relies on run having queued the descriptor that came with this request before it
			// passed the line to processInput.
			FileDescriptor fdtoprotect = this.mFDList.pollFirst();
			this.protectFileDescriptor(fdtoprotect);
		}
		else if (needed.equals("IFCONFIG")) {
			// The extra holds "local netmask mtu mode". The values are kept in the service for
			// openTun and in mConfig.mInfo.
			String[] argv = extra.split(" ");
			int tunmtu=Integer.parseInt(argv[2]);
			this.mService.setLocalIP(argv[0], argv[1], tunmtu, argv[3]);
			this.mConfig.mInfo.mLocalIP=new CIDRIP(argv[0], argv[1]);
			this.mConfig.mInfo.mMtu=tunmtu;
		} else if (needed.equals("ROUTE")) {
			String[] argv = extra.split(" ");
			this.mService.addRoute(argv[0], argv[1]);
			CIDRIP route=new CIDRIP(argv[0], argv[1]);
			// mInfo gets each route and DNS server only once, while the service's lists accept
			// duplicates.
			if(!this.mConfig.mInfo.mRoutes.contains(route.toString()))
				  this.mConfig.mInfo.mRoutes.add(route.toString());
		} else if (needed.equals("DNSSERVER")) {
			this.mService.addDNS(extra);
			if(!this.mConfig.mInfo.mDnslist.contains(extra))
				   this.mConfig.mInfo.mDnslist.add(extra);
		} else if (needed.equals("OPENTUN")) {
			// On success sendTunFD has already sent the ok reply with the descriptor attached, so
			// the return skips the generic reply.
			if (!sendTunFD(needed, extra))
				status = "cancel";
			else
				return;
		} else {
			// Unknown requests are logged and get no reply.
			Log.e(ThreadManagement.TAG, "Unkown needok command "+ argument);
			return;
		}
		String cmd = String.format("needok '%s' %s\n", needed, status);
		this.managmentCommand(cmd);
		// Only the OPENTUN branch sets cancel, so only a failed tun handover reports failure here.
		if (status.equals("cancel")) {
			SSLVPN.updateConnectingStepString(this.mConfig.mAlias,R.string.fail,R.string.cannot_open_tun,this.mContext);
			SSLVPN.updateStateString(this.mConfig.mAlias,FAIL,"",this.mContext);
		}
	}
	
	/**
	 * Returns true only once the tun descriptor has been sent. A device type other than tun, a
	 * failed open or a reflection error returns false, and the caller then answers cancel. If the
	 * first openTun fails, it tries to load the tun module and change /dev/tun ownership through
	 * su, then opens once more.
	 */
	private boolean sendTunFD(String needed, String extra) {
		if (!extra.equals("tun")) {
			String msg = String.format("Devicetype %s requested, but only tun is possible with the Android API, sorry!",extra);
			SSLVPN.logMessage(this.mConfig,"",msg);
			return false;
		}
		ParcelFileDescriptor pfd = this.mService.openTun();
		if(pfd == null){
			this.executeSUcmd("insmod /system/lib/modules/tun.ko");
			if(this.mCmfixed==false){
				this.executeSUcmd("chown system /dev/tun");
			}
			pfd = this.mService.openTun();
			if(pfd == null) return false;
		}
		final int fdint = pfd.getFd();

		try {
			Method setInt = FileDescriptor.class.getDeclaredMethod("setInt$",int.class);

		FileDescriptor myFD = new FileDescriptor();

		setInt.invoke(myFD,fdint);

		FileDescriptor[] fds=new FileDescriptor[1];

		fds[0]=myFD;
		// LocalSocket sends queued descriptors with the next data write, here the needok reply.
		// The queue is then cleared so that later commands carry none.
		this.mSocket.setFileDescriptorsForSend(fds);
			Log.d("SSLVPN", "Sending FD to socket: " + myFD+" "+fdint + "  "+pfd);
		String cmd = String.format("needok '%s' %s\n", needed, "ok");
		this.managmentCommand(cmd);
		this.mSocket.setFileDescriptorsForSend(null);
			// The local ParcelFileDescriptor is closed once the reply carrying the descriptor has
			// been written.
			pfd.close();
			return true;
		} catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException | IOException ex) {
			SSLVPN.logMessage(this.mConfig,"","Could not send fd over socket: " + ex.getLocalizedMessage());
			Log.e(ThreadManagement.TAG,"Got Exception: "+ex.getLocalizedMessage());
		}
		return false;
	}
	
	/**
	 * Runs the command through su and waits for it to end. A zero exit sets mCmfixed, and errors
	 * or interrupts are ignored.
	 */
	private void executeSUcmd(String command) {
		ProcessBuilder su=new ProcessBuilder("su","-c",command);
		try {

		   Process process=su.start();
			if(process.waitFor()==0) this.mCmfixed=true;

		   } catch (InterruptedException e) {

		   } catch (IOException e) {

		   }	
	}

	/**
	 * Only the 'Auth' username/password request is answered; both values pass through EscapeChar.
	 * A missing or empty MAC becomes 00:00:00:00:00:00.
	 */
	private void processPWCommand(String argument) {
		if (argument.startsWith("Need 'Auth' username/password")) {
			String username = VpnConfig.EscapeChar(this.mConfig.mUsername);
			String cmd = String.format("username 'Auth' %s\n", username);
			this.managmentCommand(cmd);
			WifiManager wifiMgr = (WifiManager) this.mContext.getSystemService(Context.WIFI_SERVICE);
			String macaddr = "";
			if (wifiMgr != null) {
				WifiInfo wifiinfo = wifiMgr.getConnectionInfo();
				if (wifiinfo != null) {
					macaddr = wifiinfo.getMacAddress();
				}
			}
			if (macaddr == null || macaddr.length() == 0) {
				macaddr = "00:00:00:00:00:00";
			}
			String pw = VpnConfig.EscapeChar(this.mConfig.mPassword);
			// The password is sent prefixed with the device MAC address
			cmd = String.format("password 'Auth' %s%s\n", macaddr, pw);
			this.managmentCommand(cmd);
		}
	}

	public void stopSSLVPN() {
		// SIGINT asks the peer to end the session.
		this.managmentCommand("signal SIGINT\n");
	}
	
	public void reconnect() {
		// SIGUSR1 asks the peer to restart the connection over the same socket.
		this.managmentCommand("signal SIGUSR1\n");
	}
	
	/**
	 * Signs the bytes with the key's native context, reached through the private getOpenSSLKey and
	 * getPkeyContext methods. The Base64 result is sent between an rsa-sig line and an END line.
	 */
	private void processSignJellyBeans(PrivateKey key, byte[] bytesToSign) {
		Exception ex = null;
		byte[] signed_bytes = null;
		try {
			Method[] methods=key.getClass().getSuperclass().getDeclaredMethods(); //取得該類别類或接口的全部方法
		    System.out.println(methods);
			Method getKey = key.getClass().getSuperclass().getDeclaredMethod("getOpenSSLKey");//if non-accessible as below
			getKey.setAccessible(true);
			Object opensslkey = getKey.invoke(key);
			getKey.setAccessible(false);
			Method getPkeyContext = opensslkey.getClass().getDeclaredMethod("getPkeyContext");
			getPkeyContext.setAccessible(true);
			int pkeyContext = (Integer) getPkeyContext.invoke(opensslkey);
			getPkeyContext.setAccessible(false);
			signed_bytes = rsasign(bytesToSign, pkeyContext);
			// NO_WRAP keeps the signature on a single line between rsa-sig and END.
			String signed_string = Base64.encodeToString(signed_bytes, Base64.NO_WRAP);
			managmentCommand("rsa-sig\n");
			managmentCommand(signed_string);
			managmentCommand("\nEND\n");
		} catch (NoSuchMethodException nsme) {
			ex = nsme;
		} catch (IllegalArgumentException e) {
			ex = e;
		} catch (IllegalAccessException e) {
			ex = e;
		} catch (InvocationTargetException e) {
			ex = e;
		} catch (InvalidKeyException e) {
			ex = e;
		}
		if (ex != null)
			Log.e(ThreadManagement.TAG,"Got Exception - 5: "+ex.getLocalizedMessage());
	}

	private static native byte[] rsasign(byte[] input, int pkey) throws InvalidKeyException;

	private native static void jniclose(int fdint);
}
