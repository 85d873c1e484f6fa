/*
 * Dialog showing a custom progress layout in a plain dialog style; a tap outside it cancels it.
 */
package com.zalmefen.common;

import android.app.Dialog;
import android.content.Context;

import com.zalmefen.sabbentertainer.R;

public class ProgressDialogCustom extends Dialog{
	
	public ProgressDialogCustom(Context context) {
		super(context,R.style.dialog_style_simple);
		setContentView(R.layout.layout_custom_progress_diloag);
		setCanceledOnTouchOutside(true);
	}
}
