/*
 * Shows the same bundled licence page in a read-only screen, with no agree or continue controls.
 */
package com.wellatec.jdtelelinkdealer.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.wellatec.jdtelelinkmobile.R;

/**
 * LicenseAgreementHelpActivity displays the licence agreement page
 * bundled with the application.
 */

public class LicenseAgreementHelpActivity extends Activity {
	public WebView webView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.license_help_layout_dealer);
		try {
			webView = (WebView) findViewById(R.id.mWebView);
			// Any failure while loading is printed and the screen stays open.
			webView.loadUrl("file:///android_asset/JDTELELINK_EULA.html");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
