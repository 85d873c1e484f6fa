/*
 * Downloads a file and shows it in a dialog's WebView, with a progress bar while it loads.
 * loadPage shows the bar and starts a DownloadFile task, passing this dialog as its
 * DownloadFileListener. The listener methods here set the bar's progress and, once given a Uri for
 * the file, load it into the WebView and hide the bar when the page finishes. The context is
 * stored because the download task is built with it.
 */
package com.zalmefen.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalmefen.sabbentertainer.R;

public class WebviewDialogToDisplayPdf extends Dialog implements View.OnClickListener,DownloadFileListener {

	
	private ImageView imgviewBack;
	private WebView webView;
	private TextView txtTitle;
	private ProgressBar progressBarLoading;
	private Context context;
	public WebviewDialogToDisplayPdf(Context context) {
		super(context, R.style.dialog_style_animation);
		setContentView(R.layout.layout_webview_poup_pdf);
		this.context = context;
		setCanceledOnTouchOutside(true);
		setScreenViews();
		 try {
	        	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		} catch (Exception e) { }
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void setScreenViews() {
		imgviewBack = (ImageView) findViewById(R.id.imageview_close);
		imgviewBack.setOnClickListener(this);
		txtTitle = (TextView) findViewById(R.id.textview_header_title);
		txtTitle.setOnClickListener(this);
		progressBarLoading = (ProgressBar) findViewById(R.id.progressBar_loading_pdf);
		// Unlike the cookie dialog, the WebView here comes from the layout rather than being
		// created in code.
		webView = (WebView) findViewById(R.id.webview_fragmnet);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setGeolocationEnabled(true);
	}
	
	public void setTitle(String title){
		try{
			txtTitle.setText(title);
		}catch (Exception e) { }
	}

	public void loadPage(String fileName, String outletName) {
		try{
			if(progressBarLoading != null){
				progressBarLoading.setVisibility(View.VISIBLE);
			}
			// fileName and outletName go straight to DownloadFile, and this dialog is passed as
			// its listener, whose callbacks are onProgressUpdate and onDownloadComplete below.
			AsyncTask<Void, Integer, Boolean> threadFileName = new DownloadFile(context, fileName, outletName,this);
			// On Honeycomb and later the thread pool executor lets the download run alongside
			// other AsyncTasks instead of queuing behind them on the default serial executor.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				threadFileName.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Void[]) null);
			else
				threadFileName.execute((Void[]) null);
		}catch (Exception e) { }
	}
	
	@Override
	public void onClick(View clickedView) {
		if(clickedView == imgviewBack){
			try{
				cancel();
			}catch (Exception e) { }
		}
		
	}

	@Override
	public void onProgressUpdate(int progress) {
		progressBarLoading.setProgress(progress);
	}

	@Override
	public void onDownloadComplete(Uri path) {
		// The Uri's string form is loaded as the page URL.
		webView.loadUrl(path.toString());
        webView.setWebViewClient(new WebViewClient() {
        	public void onPageFinished(WebView view, String url) {
        		if(progressBarLoading != null){
        			progressBarLoading.setVisibility(View.GONE);
        		}
        	}
        });
	}

}
