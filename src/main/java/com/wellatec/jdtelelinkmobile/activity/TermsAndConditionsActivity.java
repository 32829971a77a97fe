/*
 * Shows the bundled terms and conditions HTML in a WebView. Pressing Next opens the licence
 * agreement screen and finishes this one, so Back does not return here. An exception during setup
 * is printed.
 */
package com.wellatec.jdtelelinkmobile.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.wellatec.jdtelelinkmobile.R;

public class TermsAndConditionsActivity extends AppCompatActivity 
{
	private WebView webView;
	private Button nextButton;
	private Context context;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms_condi_layout);
		
		context = this;
		
		try 
		{
			 webView = (WebView) findViewById(R.id.mWebView);
			 webView.loadUrl("file:///android_asset/JDTelelink_TermsConditions.html");
			 
			 nextButton = (Button) findViewById(R.id.mBtnNext);
			 nextButton.setOnClickListener(new View.OnClickListener() 
			 {
				@Override
				public void onClick(View v)
				{
					Intent intentLicenceAgreement = new Intent(context, LicenseAgreementActivity.class);
					startActivity(intentLicenceAgreement);
					finish();
					
				}
			 });
			
		}

		 catch (Exception e) 
		{
			e.printStackTrace();
		}

	}
}
