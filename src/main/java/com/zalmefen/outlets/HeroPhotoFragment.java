/*
 * Shows one image from a URL inside a pager page, with a spinner while it loads. newInstance
 * stores the URL in the fragment's arguments. onCreateView inflates the layout and keeps the image
 * and progress views. onActivityCreated then starts an asynchronous Universal Image Loader request
 * into those views. The loader's callbacks switch the spinner on and off, so the views have to
 * exist before the request is made.
 */
package com.zalmefen.outlets;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zalmefen.sabbentertainer.R;

public class HeroPhotoFragment extends Fragment implements OnClickListener {
	private ImageView imgViewSlide;
	private ProgressBar progressBarLoading;
	/**
	 * The argument key under which newInstance stores the URL and setImage reads it back.
	 */
	private static final String INFO_PASS_KEY = "current_hero_image";

	public HeroPhotoFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_hero_photo, container,
				false);
		setScreenViews(view);
		return view;
	}

	private void setScreenViews(View view) {
		imgViewSlide = (ImageView) view.findViewById(R.id.imageView_slide);
		progressBarLoading=(ProgressBar) view.findViewById(R.id.progressBar_loading_hero);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The views were set in onCreateView, which has already run at this point, so the load
		// listener can reach the progress bar.
		setImage();
		super.onActivityCreated(savedInstanceState);
	}

	private void setImage() {
		String imgUrl = getArguments().getString(INFO_PASS_KEY);
		ImageLoader imageLoader = ImageLoader.getInstance();
		// An empty URL or a failed load shows the placeholder drawable. Images are cached on disk,
		// left unscaled, decoded as RGB_565 with EXIF orientation applied, and faded in over 500
		// ms.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.entertainer_smile)
				.showImageOnFail(R.drawable.entertainer_smile)
				.resetViewBeforeLoading(true).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.NONE)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(500)).build();
		imageLoader.displayImage(imgUrl, imgViewSlide, options,
				new SimpleImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						// The spinner is shown at the start of a load and hidden again on either
						// failure or success.
						progressBarLoading.setVisibility(View.VISIBLE);
					}
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						progressBarLoading.setVisibility(View.GONE);
					}
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						progressBarLoading.setVisibility(View.GONE);

					}
				});

	}

	@Override
	public void onClick(View clickedView) {

	}

	/**
	 * Passing the URL through arguments lets the fragment read it later in setImage rather than
	 * through a constructor.
	 */
	public static Fragment newInstance(String imageUrl) {
		Fragment fragment = new HeroPhotoFragment();
		Bundle tempBundle = new Bundle();
		tempBundle.putString(INFO_PASS_KEY, imageUrl);
		fragment.setArguments(tempBundle);
		return fragment;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

}
