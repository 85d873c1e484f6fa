/*
 * Shows one tutorial slide image, chosen by a page index passed through the fragment's arguments.
 * newInstance stores the index under a bundle key, and onCreateView inflates the layout and calls
 * setScreenViews, which reads the index back and sets the matching drawable.
 */
package com.zalmefen.sabbentertainer;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class TutorialPhotoFragment extends Fragment implements View.OnClickListener {
	/**
	 * Bundle key written by newInstance and read by setScreenViews, so both must use this same
	 * constant.
	 */
	private static final String INFO_PASS_KEY = "current_tut_image";

	private ImageView imgViewSlide;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater
				.inflate(R.layout.fragment_tutorial_screen, null);

		setScreenViews(view);
		return view;
	}

	private void setScreenViews(View view) {
		imgViewSlide = (ImageView) view.findViewById(R.id.imageView_slide);

		// Arguments exist only when the fragment was built through newInstance; otherwise
		// getArguments returns null and this call throws.
		int position = getArguments().getInt(INFO_PASS_KEY);

		try {
			// The index is zero-based, so position 2 shows tut_3; any value outside 0 to 4 leaves
			// the image view at its layout default.
			if (position == 0) {				
				imgViewSlide.setImageResource(R.drawable.tut_1);
			} else if (position == 1) {				
				imgViewSlide.setImageResource(R.drawable.tut_2);
			} else if (position == 2) {				
				imgViewSlide.setImageResource(R.drawable.tut_3);
			} else if (position == 3) {				
				imgViewSlide.setImageResource(R.drawable.tut_4);
			} else if (position == 4) {				
				imgViewSlide.setImageResource(R.drawable.tut_5);
			}
		} catch (OutOfMemoryError e) {
			
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onClick(View clickedView) {

	}

	/**
	 * Use this rather than the constructor so the page index is present when the view is built.
	 */
	public static Fragment newInstance(int page) {

		Fragment fragment = new TutorialPhotoFragment();

		Bundle tempBundle = new Bundle();
		tempBundle.putInt(INFO_PASS_KEY, page);

		fragment.setArguments(tempBundle);

		return fragment;
	}

	@Override
	public void onDetach() {
		super.onDetach();

	}
}
