/*
 * Shows the end-user license agreement from a bundled HTML asset and lets the user continue only
 * once the agree box is checked. Confirming records the agreement through AppUtils, starts
 * MenuActivity and finishes this screen, so going back does not return to it.
 */
package com.wellatec.jdtelelinkmobile.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

import app.util2.AppUtils;

import com.wellatec.jdtelelinkmobile.R;

public class LicenseAgreementActivity extends AppCompatActivity {
    private Context context;
    private WebView eulaWebView;
    private CheckBox agreeCheckBox;
    private Button okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license_layout);
        context = this;
        try {
            eulaWebView = (WebView) findViewById(R.id.mWebView);
            eulaWebView.loadUrl("file:///android_asset/JDTELELINK_EULA.html");

            agreeCheckBox = (CheckBox) findViewById(R.id.mChkAgree);
            agreeCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Keeps the OK button enabled exactly while the box is checked. Before the
                    // first change, the button's state comes from the layout.
                    if (agreeCheckBox.isChecked())
                        okButton.setEnabled(true);
                    else
                        okButton.setEnabled(false);
                }
            });

            okButton = (Button) findViewById(R.id.mBtnOkLicence);
            okButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The box is checked again here, since the button may have been enabled by the
                    // layout before any change to the box.
                    if (agreeCheckBox.isChecked())
                    {
                        AppUtils.setLicenceAgreed(context, true);
                        Intent openingScreen = new Intent(context, MenuActivity.class);
                        startActivity(openingScreen);
                        finish();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
