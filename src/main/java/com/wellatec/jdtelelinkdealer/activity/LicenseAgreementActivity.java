/*
 * Shows the bundled licence text and lets the user continue only after agreeing. The check box
 * enables or disables the OK button, and OK saves the agreement through AppUtils, opens the login
 * screen and closes this screen.
 */
package com.wellatec.jdtelelinkdealer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.util.AppLog;
import app.util.AppUtils;

import com.wellatec.jdtelelinkmobile.R;

/**
 * LicenseAgreementActivity displays the licence agreement to the customer.
 * The OK button is enabled only while the agree check box is checked;
 * on OK the agreement is stored and the login screen is opened.
 */

public class LicenseAgreementActivity extends Activity {
	public static final String TAG = LicenseAgreementActivity.class.getSimpleName();
	public Context context;
	public WebView webView;
	public CheckBox agreeCheckBox;
	public Button okButton;
	public static String getTag() {
		return TAG;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.license_layout_dealer);
		context = this;
		try {
			webView = (WebView) findViewById(R.id.mWebView);
			// Loads the page from the app's bundled assets, so no network is needed.
			webView.loadUrl("file:///android_asset/JDTELELINK_EULA.html");
			
			agreeCheckBox = (CheckBox) findViewById(R.id.mChkAgree);
			
			// The listener refers to okButton, which is assigned below; this works because the
			// callback only fires after onCreate returns.
			agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					
					if(agreeCheckBox.isChecked()){
						okButton.setEnabled(true);
					}
					else{
						okButton.setEnabled(false);
					}
				}
			});
			
			okButton = (Button) findViewById(R.id.mBtnOkLicence);
			okButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Checked again here so OK does nothing unless agreement is currently given.
					if(agreeCheckBox.isChecked()){
						AppUtils.setIsLicenceAgreed(context, true);
						AppLog.verbose(getTag(), "in startNextActivityAfterDelay. not DEBUG_LOGIN - proceeding Login");
						startActivity(new Intent(context, LoginActivity.class));
						// Finishing here keeps the back key from returning to the agreement
						// screen.
						finish();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
