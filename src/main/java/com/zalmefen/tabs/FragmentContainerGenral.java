/*
 * Hosts child fragments in one container view and lets a caller add, show or hide them through the
 * child fragment manager. Each method commits its own transaction, which runs asynchronously, and
 * any exception raised while building it is caught and dropped.
 */
package com.zalmefen.tabs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalmefen.sabbentertainer.R;

public class FragmentContainerGenral extends Fragment
{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.layout_fragment_container, null);
	}

	public void addFragmentTo(Fragment fragment, String fragmentTag)
	{
		try
		{

			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			// The tag decides whether anything is added: if a fragment already carries this tag,
			// only the passed fragment is shown, so callers should pass the same instance they
			// first added under that tag.
			if (getChildFragmentManager().findFragmentByTag(fragmentTag) == null)
					ft.add(R.id.layout_fragment_container_gen, fragment, fragmentTag);
			ft.show(fragment);
			ft.commit();
		}
		catch (Exception e)
		{
			
		}

	}

	public void showFragmentTo(Fragment fragment)
	{
		try
		{
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.show(fragment);
			ft.commit();
		}
		catch (Exception e)
		{
			
		}
	}

	public void hideFragmentTo(Fragment fragment)
	{
		try
		{
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.hide(fragment);
			ft.commit();
		}
		catch (Exception e)
		{

		}
	}

}
