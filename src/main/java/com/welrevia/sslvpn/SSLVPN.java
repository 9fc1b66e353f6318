/*
 * Keeps process-wide static registries of three listener kinds, and every method is synchronized
 * on the class so registration and dispatch never interleave. The log and connecting-step
 * registries hold at most one listener, because adding clears them first, while state listeners
 * accumulate. Dispatch methods call each registered listener in turn on the caller's thread. As a
 * result a log message sent while no activity is registered is simply dropped.
 */
package com.welrevia.sslvpn;

import android.content.Context;

import java.util.Vector;

/**
 * manage all the listener and communication stuff
 */

public class SSLVPN 
{
	private static Vector<LogListener> logListener = new Vector<LogListener>();
	private static Vector<StateListener> stateListener = new Vector<StateListener>();
	private static Vector<ConnectingStepListener> conectingListener = new Vector<ConnectingStepListener>();
	public static String RECEIVER_FROM_ACTIVITY = "RECEIVER_FROM_ACTIVITY";
	
	static synchronized void addLogListener(LogListener mListener)
	{
		logListener.clear();
		logListener.add(mListener);
		return;
	}
	
	static synchronized void removeLogListener(LogListener mListener)
	{
		logListener.remove(mListener);
		return;
	}
	
	public static synchronized void logMessage(VpnConfig config, String level, String message)
	{
		for(LogListener listener:logListener)
			listener.newLog(config, level + message);
		return;
	}
	
	static synchronized void addSpeedListener(StateListener mListener)
	{
		stateListener.add(mListener);
		return;
	}
	
	static synchronized void removeSpeedListener(StateListener mListener)
	{
		stateListener.remove(mListener);
		return;
	}
	
	public static synchronized boolean updateStateString(String aliasname, int msg, String resid, Context context)
	{
		// Returns true when at least one state listener got the update and false when none is
		// registered; this method never reads context.
		boolean delivered = false;
		for(StateListener listener:stateListener)
		{
			listener.updateState(aliasname, msg, resid);
			delivered = true;
		}
		return delivered;
	}
	
	static synchronized void addConnectingStepListener(ConnectingStepListener mListener)
	{
		conectingListener.clear();
		conectingListener.add(mListener);
		return;
	}
	
	static synchronized void removeConnectingStepListener(ConnectingStepListener mListener)
	{
		conectingListener.remove(mListener);
		return;
	}
	
	public static synchronized void updateConnectingStepString(String aliasname, int msg, int resid, Context context)
	{
		for(ConnectingStepListener listener:conectingListener)
			listener.updateConnectingStep(aliasname, msg, context.getString(resid));
		return;
	}
	
	public static synchronized void updateConnectingStepString(String aliasname, int msg, String message, Context context)
	{
		for(ConnectingStepListener listener:conectingListener)
			listener.updateConnectingStep(aliasname, msg, message);
		return;
	}
	
	public interface ConnectingStepListener
	{
		void updateConnectingStep(String aliasname, int step, String message);
	}
	
	public interface LogListener
	{
		void newLog(VpnConfig mConfig, String msg);
	}
	
	public interface StateListener
	{
		void updateState(String aliasname, int msg, String logmessage);
	}
	
	private static void logInformation()
	{
		return;
	}
}
