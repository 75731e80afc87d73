/*
 * Shows one web page in a full-screen activity with a back button, a title bar and a progress bar,
 * taking the page address and optional title from the intent extras "url" and "headtitle". The
 * WebChromeClient feeds load progress to the bar, and the WebViewClient hides the bar when a page
 * finishes or fails. On a failure it shows the bundled 404 asset page and a retry button. The
 * field htmlurl links the retry button and the error callback: it starts as the requested address,
 * and a failure replaces it with the failing one, so retry reloads the page that failed.
 */
package com.example.oldmanphone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

@SuppressLint("SetJavaScriptEnabled") public class Web extends Activity{
	private WebView webview;
	private ProgressBar progressBar1;
	private Button noworknettext;
	private String htmlurl=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//--设置无标题------------------------------------------------------------------------------------------------
		requestWindowFeature(Window.FEATURE_NO_TITLE);        
		setContentView(R.layout.activity_web);
		ImageButton returnbtn=(ImageButton) findViewById(R.id.returnbtn);
		returnbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Web.this.finish();
			}
		});
		TextView headtitle=(TextView) findViewById(R.id.navigationTitle);
		noworknettext=(Button) findViewById(R.id.noworknettext);
		// Stays hidden until onReceivedError shows it.
		noworknettext.setVisibility(Button.GONE);
		noworknettext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				noworknettext.setVisibility(Button.GONE);
				// Reloads htmlurl, which after an error holds the failing address rather than the
				// first requested one.
				webview.loadUrl(htmlurl);
			}
		});
		progressBar1=(ProgressBar) findViewById(R.id.progressBar1);
		progressBar1.setMax(100);
		progressBar1.setProgress(0);
		progressBar1.setVisibility(ProgressBar.VISIBLE);
		webview =(WebView) findViewById(R.id.webView1);
		WebSettings webSettings = webview.getSettings(); 
		webSettings.setJavaScriptEnabled(true); 
		// JavaScript is on, but pages loaded from file URLs get no access to other file or
		// cross-origin content.
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		webSettings.setAppCacheEnabled(false);
		// Every load goes to the network instead of reusing cached responses.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar1.setProgress(newProgress);
			}
		});
		webview.setWebViewClient(new WebViewClient(){
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				progressBar1.setVisibility(ProgressBar.GONE);
				// Replaces the failed page with a local error page, so the retry button sits over
				// this page.
				webview.loadUrl("file:///android_asset/404.html");
				noworknettext.setVisibility(Button.VISIBLE);
				htmlurl=failingUrl;
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar1.setVisibility(ProgressBar.GONE);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Each followed link restarts the bar at 0 and shows it again, because
				// onPageFinished hid it.
				progressBar1.setProgress(0);
				progressBar1.setVisibility(ProgressBar.VISIBLE);
				// Returning false lets this WebView load the link itself rather than handing it to
				// another app.
				return false;
			}		
		});
		Bundle bundle=getIntent().getExtras();
		if(bundle!=null){
			htmlurl=bundle.getString("url");
			if(bundle.getString("headtitle")!=null){
				headtitle.setText(bundle.getString("headtitle"));
			}
		}
		// Without extras htmlurl stays null, and only a "url" extra sets it.
		webview.loadUrl(htmlurl);
	}
	@Override
	public void onResume() {
		super.onResume();
	}
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Tears the WebView down after super.onDestroy, then drops the reference before the
		// process is ended.
		webview.clearCache(true);
		webview.removeAllViews();
		webview.clearHistory();
		webview.clearAnimation();
		webview.clearDisappearingChildren();
		webview.clearFormData();
		webview.clearMatches();
		webview.destroy();
		webview=null;
		System.gc();
		// Ends the whole app process, not only this activity, so any other open activity goes too.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
