/*
 * Shows the same bundled license agreement HTML as LicenseAgreementActivity, but read-only with no
 * agree step, and is opened from the help screen. A load failure is only printed.
 */
package com.wellatec.jdtelelinkmobile.activity;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.wellatec.jdtelelinkmobile.R;

public class LicenseAgreementHelpActivity extends AppCompatActivity {

    private WebView eulaWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license_help_layout);
        try {
            eulaWebView = (WebView) findViewById(R.id.mWebView);
            eulaWebView.loadUrl("file:///android_asset/JDTELELINK_EULA.html");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
