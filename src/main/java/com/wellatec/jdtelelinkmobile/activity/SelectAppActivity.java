/*
 * Start screen where the user picks dealer or user mode. Each button records the chosen type
 * through app.util2.AppUtils. It then opens the licence agreement screen or the next screen,
 * depending on whether the licence was agreed, and finishes so Back does not return here. A hidden
 * image counts taps and on the seventh tap switches to dealer mode, going straight to the dealer
 * main or details screen without showing login.
 */
package com.wellatec.jdtelelinkmobile.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppLog;
import app.util.AppUtils;

import com.wellatec.jdtelelinkdealer.activity.DealerDetailsActivity;
import com.wellatec.jdtelelinkdealer.activity.MainTabActivity;
import com.wellatec.jdtelelinkmobile.R;

public class SelectAppActivity extends AppCompatActivity {

	public Context activityContext;

	/**
	 * Counts taps on imgByPass. onRestart resets it to 0, so coming back to this screen starts the
	 * count over.
	 */
	public int byPassClickCount = 0;

	public static final String logTag = SelectAppActivity.class.getSimpleName();

	public final void setUpByPassButton(){
		try {
			final ImageView imgByPass = (ImageView) findViewById(R.id.imgByPass);
			imgByPass.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					byPassClickCount++;

					// Uses equality, so only the seventh tap triggers the switch. The activity
					// finishes at that point.
					if (byPassClickCount == 7) {
						app.util2.AppUtils.setAppSelectedType(activityContext, "APP_SELECTED_TYPE_DEALER");
						AppLog.verbose(logTag, "in startNextActivityAfterDelay. byPassClick: " + byPassClickCount);
						// If the licence was agreed, dealer-info completeness decides between
						// MainTabActivity and DealerDetailsActivity, and the login screen is never
						// shown on this path.
						if (AppUtils.getIsLicenceAgreed(activityContext)) {

							AppLog.verbose(logTag, "in startNextActivityAfterDelay. DEBUG_LOGIN - skipping Login");

							if (AppUtils.isDealerInfoComplete(activityContext)) {
								AppLog.verbose(logTag, "in startNextActivityAfterDelay. DealerDataPresent. starting MainTabActivity");
								startActivity(new Intent(activityContext, MainTabActivity.class));
							} else {
								AppLog.verbose(logTag, "in startNextActivityAfterDelay. DealerDataPresent absent. starting DealerDetailsActivity");
								startActivity(new Intent(activityContext, DealerDetailsActivity.class));
							}
						} else {
							startActivity(new Intent(activityContext, com.wellatec.jdtelelinkdealer.activity.LicenseAgreementActivity.class));
						}
						finish();
					}
				}
			});
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public final void setUpLoginButtons() {
		Button btnSignAsDealer = (Button) findViewById(R.id.signAsDealer);
		btnSignAsDealer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				app.util2.AppUtils.setAppSelectedType(activityContext, "APP_SELECTED_TYPE_DEALER");
				// The dealer button checks the licence flag through app.util.AppUtils, while the
				// user button checks it through app.util2.AppUtils.
				if (app.util.AppUtils.getIsLicenceAgreed(activityContext)) {

					AppLog.verbose(logTag, "in startNextActivityAfterDelay. not DEBUG_LOGIN - proceding Login");
					startActivity(new Intent(activityContext, com.wellatec.jdtelelinkdealer.activity.LoginActivity.class));
				} else {
					startActivity(new Intent(activityContext, com.wellatec.jdtelelinkdealer.activity.LicenseAgreementActivity.class));
				}

				finish();
			}
		});

		Button btnContinueAsUser = (Button) findViewById(R.id.continueAsUser);
		btnContinueAsUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				app.util2.AppUtils.setAppSelectedType(activityContext, "APP_SELECTED_TYPE_USER");
				if (app.util2.AppUtils.getIsLicenceAgreed(activityContext)) {
					Intent intent = new Intent(activityContext, MenuActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(activityContext, TermsAndConditionsActivity.class);
					startActivity(intent);
				}

				// Calling finish after startActivity takes this chooser off the back stack.
				finish();

			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.select_app_layout);

		activityContext = this;

		// Listeners are attached only after setContentView and after activityContext is set,
		// because they need both.
		setUpLoginButtons();

		setUpByPassButton();

	}

	@Override
	public void onRestart() {
		super.onRestart();
		byPassClickCount = 0;
	}
}
