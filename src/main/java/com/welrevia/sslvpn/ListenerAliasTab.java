/*
 * Binds an action bar tab to one FragTabContent. Selecting adds the fragment into
 * fragment_content, tagged with its config path; unselecting removes it. Reselecting opens a
 * non-cancelable rename dialog, but only while that config is disconnected.
 */
package com.welrevia.sslvpn;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;

public class ListenerAliasTab implements ActionBar.TabListener {
	
	/**
	 * Cast to Activity in onTabReselected, so it must be an Activity.
	 */
	private Context mContext;
	public FragTabContent mFragment;
	
	public ListenerAliasTab(Context context, FragTabContent fragment)
	{
		mContext = context;
		mFragment = fragment;
	}
	
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		ft.add(R.id.fragment_content, mFragment, mFragment.getConfigPath());
	}
	
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		ft.remove(mFragment);
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        if(!mFragment.mConfig.mIsConnected) {
            FragConfigRename fcr = FragConfigRename.newInstance(mFragment.mConfig);
            fcr.setCancelable(false);
            ((Activity) mContext).getFragmentManager().beginTransaction().add(fcr, "FragConfigRename").commit();
        }
    }
}
