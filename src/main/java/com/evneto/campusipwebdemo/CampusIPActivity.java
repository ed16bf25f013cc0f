/*
 * Displays a LiFi-driven web kiosk: a front image shows at launch, and the `GeoAudioAnalysis`
 * watcher started in `onCreate` reports tag values to the `position` listener. That listener swaps
 * the image for the `WebView` and loads one of two pages, chosen by which group the tag belongs
 * to. The two tag flags are shared state that stops the same page from reloading. `onStop` and
 * `onDestroy` release the watcher and reset `start_flag`.
 */
package com.evneto.campusipwebdemo;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.evneto.lifi.GeoAudioAnalysis;
import com.evneto.lifi.JackStatus;
import com.evneto.lifi.LiFiLocation;

public class CampusIPActivity extends Activity {
	
	ImageView campusIP_front;
	WebView campusIP_web;
	GeoAudioAnalysis location;
	/**
	 * Only one of these two flags is true once a tag has been seen, because each branch sets its
	 * own flag and clears the other. For the reports first, first, second, first, the page loads
	 * on the first report, is skipped on the second, and loads again on the third and fourth.
	 */
	boolean tag1_flag = false;
	boolean tag2_flag = false;
	boolean start_flag = false;
	
	// Shows a web page for each LiFi tag received; each page loads only once until another tag is seen
	LiFiLocation position = new LiFiLocation()
	{

		@Override
		public void onLocationSuccess(String value) {
			if(value.equals("0xd9d8"))
			{
				if(!tag1_flag)
				{
					tag1_flag = true;
					// The image is hidden as the web view is shown, so only one of the two views
					// is visible at a time.
					campusIP_front.setVisibility(ImageView.INVISIBLE);
	    			campusIP_web.setVisibility(WebView.VISIBLE);
	    			campusIP_web.loadUrl("http://lycee.example/les-bacs-professionnels/bac-professionnel-sen/champ-telecom-reseau/essai-17020.htm");
				}
				tag2_flag = false;
			}
			else if(value.equals("0xf2ce") || value.equals("0xde55"))
			{
				if(!tag2_flag)
				{
					tag2_flag = true;
					campusIP_front.setVisibility(ImageView.INVISIBLE);
	    			campusIP_web.setVisibility(WebView.VISIBLE);
	    			campusIP_web.loadUrl("http://www.premiersplans.org/");
				}
				tag1_flag = false;
			}
		}

		@Override
		public void onLocationError(int error) {
			
		}
		
	};
	
	JackStatus jack_status = new JackStatus()
	{

		@Override
		public void onJackEvent(int Event) {
			switch(Event)
			{
			default:
				break;
			}
		}
		
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before `findViewById`, or the lookups cannot find these views.
        setContentView(R.layout.main);
        
        campusIP_front = findViewById(R.id.campusIP_front);
        campusIP_web = findViewById(R.id.campusIP_web);
        
        // At start the image is visible and the web view stays hidden until the first matching tag
        // arrives.
        campusIP_front.setVisibility(ImageView.VISIBLE);
		campusIP_front.setImageResource(R.drawable.front);
        campusIP_web.setVisibility(WebView.INVISIBLE);
        
        campusIP_web.getSettings().setJavaScriptEnabled(true);
        campusIP_web.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        campusIP_web.getSettings().setPluginsEnabled(true);
        campusIP_web.getSettings().setSupportMultipleWindows(false);
        campusIP_web.getSettings().setSupportZoom(false);
        campusIP_web.setVerticalScrollBarEnabled(false);
        campusIP_web.setHorizontalScrollBarEnabled(false);
        campusIP_web.getSettings().setPluginState(WebSettings.PluginState.ON);
        campusIP_web.getSettings().setAllowFileAccess(true);
        // 1024 * 8 sets an application cache limit of 8192 bytes.
        campusIP_web.getSettings().setAppCacheMaxSize(1024 * 8);
        campusIP_web.getSettings().setAppCacheEnabled(true);
        campusIP_web.getSettings().setUseWideViewPort(false);
        campusIP_web.setWebChromeClient(new WebChromeClient());
        campusIP_web.setWebViewClient(new WebViewClient());
        campusIP_web.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // `LOAD_NO_CACHE` makes each `loadUrl` fetch the page from the network rather than from
        // cache.
        campusIP_web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        
        if(!start_flag)	{
        	// The application context is passed here, not the activity itself.
        	location = new GeoAudioAnalysis(jack_status, getApplicationContext());
        	location.watchPosition(position);
        	start_flag = true;
        }    
    }
    
    @Override
	protected void onStop() {
		super.onStop();
		// The watcher is released and nulled, and `finish` ends the activity, so returning to the
		// app runs `onCreate` on a new instance.
		if(start_flag && location!=null) {
			location.clearPosition();
			location = null;
			start_flag = false;
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();	
		// After `onStop` has run, `start_flag` is false and `location` is null, so this block is
		// skipped and `clearPosition` runs only once.
		if(start_flag && location!=null) {
			location.clearPosition();
			location = null;
			start_flag = false;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{ 
	    super.onConfigurationChanged(newConfig);
	    switch (newConfig.orientation)
	    {
	    case Configuration.ORIENTATION_LANDSCAPE:
	        break;
	    case Configuration.ORIENTATION_PORTRAIT:
	        break;
	    }
	}
}
