/*
 * Stand-in for the Facebook Android SDK 3.x (served by no registry): the sign-in settings screen, a
 * support Fragment (usable as a layout <fragment>) that shows one LoginButton; its log in opens the
 * active session with the read permissions set here.
 */
package com.facebook.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UserSettingsFragment extends Fragment
{
	private List< String >	m_ReadPermissions = null;
	private LoginButton		m_LoginButton = null;

	@Override
	public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState )
	{
		// Only the button is shown, while the SDK's fragment also shows the signed-in user's name
		// and picture.
		final FrameLayout	layout = new FrameLayout( getActivity() );

		m_LoginButton = new LoginButton( getActivity() );
		m_LoginButton.m_ReadPermissions = m_ReadPermissions;
		layout.addView( m_LoginButton, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER ) );

		return ( layout );
	}

	@Override
	public void onDestroyView()
	{
		m_LoginButton = null;

		super.onDestroyView();
	}

	public void setReadPermissions( final List< String > permissions )
	{
		m_ReadPermissions = ( permissions == null ) ? null : new ArrayList< String >( permissions );

		if ( m_LoginButton != null )
		{
			m_LoginButton.m_ReadPermissions = m_ReadPermissions;
		}
	}
}
