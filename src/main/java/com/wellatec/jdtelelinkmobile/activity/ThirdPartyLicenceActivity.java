/*
 * Loads the bundled third-party notices HTML from the app assets into a WebView. An exception
 * while finding the view or loading the page is only printed.
 */
package com.wellatec.jdtelelinkmobile.activity;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.wellatec.jdtelelinkmobile.R;

public class ThirdPartyLicenceActivity extends AppCompatActivity
{
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.third_party_layout);
		
		try 
		{
			 webView = (WebView) findViewById(R.id.mWebView);
			 webView.loadUrl("file:///android_asset/ThirdPartyNotifications.html");
			 
		}
		 catch (Exception e) 
		{
			e.printStackTrace();
		}

	}
}
