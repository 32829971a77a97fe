/*
 * Shows the same bundled terms and conditions page as the terms screen, read-only with no Next
 * button. It extends the platform Activity rather than AppCompatActivity, and a setup exception is
 * printed.
 */
package com.wellatec.jdtelelinkmobile.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.wellatec.jdtelelinkmobile.R;

public class TermsAndConditionsHelpActivity extends Activity
{

	private WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms_condi_help_layout);
		
		try 
		{
			 webView = (WebView) findViewById(R.id.mWebView);
			 webView.loadUrl("file:///android_asset/JDTelelink_TermsConditions.html");
			
		}

		 catch (Exception e) 
		{
			e.printStackTrace();
		}

	}
}
