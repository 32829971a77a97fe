/*
 * Runs sign-in through an Okta browser login. onCreate checks for wifi or mobile data, then either
 * offers a dialog that opens system settings or builds a WebAuthClient from a raw JSON config and
 * starts signIn. When the flow reports AUTHORIZED, the activity signs out of the web session. On a
 * zero sign-out result it opens MainTabActivity or DealerDetailsActivity, depending on whether
 * dealer info is complete, and finishes. Static fields hold the context, activity, progress dialog
 * and handler of the instance that last ran onCreate, so the static helpers act on that instance.
 */
package com.wellatec.jdtelelinkdealer.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import app.state.AppState;
import app.connectivity.ConnectivityHelper;
import app.util.AppLog;
import app.util.AppUtils;

import com.wellatec.jdtelelinkmobile.R;
import com.okta.oidc.AuthorizationStatus;
import com.okta.oidc.OIDCConfig;
import com.okta.oidc.Okta;
import com.okta.oidc.RequestCallback;
import com.okta.oidc.ResultCallback;
import com.okta.oidc.clients.sessions.SessionClient;
import com.okta.oidc.clients.web.WebAuthClient;
import com.okta.oidc.util.AuthorizationException;

import java.util.Objects;

@SuppressWarnings("deprecation")
public class LoginActivity extends Activity
{
	public OIDCConfig oidcConfig;
	public SessionClient sessionClient;
	/**
	 * Assigned in onCreate; the static helpers cast it to Activity, so onCreate must run before
	 * any of them.
	 */
	public static Context context;
	public static Activity activity;
	/**
	 * Set only after a settings screen actually launches, and read and cleared in onRestart, which
	 * rechecks connectivity only when it was true.
	 */
	public boolean waitingForSettings = false;
	/**
	 * A single dialog is reused for every progress message; showProgressDialog and
	 * cancelProgressDialog both check whether it is already showing.
	 */
	public static ProgressDialog progressDialog;
	public static final String tag = LoginActivity.class.getSimpleName();
	public static Handler handler ;
	/**
	 * Null until proceedToOkta builds it; onActivityResult checks for null, while signOut and
	 * registerAuthCallback use it directly.
	 */
	public WebAuthClient webAuthClient = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity_wv_layout);
		activity = this;
		context = this;
		// Wrapped in the AppCompat dialog theme before any message is set on it.
		progressDialog = new ProgressDialog(new ContextThemeWrapper(context, R.style.Theme_AppCompat_Dialog));
		handler = new Handler();
		checkConnectionOnStart();
	}

	/**
	 * check the connectivity when the app starts
	 */
	public final void checkConnectionOnStart() {
		// Without wifi or mobile data, the user is offered settings instead of the browser login;
		// otherwise "Authorizing" stays up while the Okta flow starts.
		if (!ConnectivityHelper.isWifiOrMobileConnected(context)) {
			showNetworkDialog(context);
		}
		else
		{
			showProgressDialog("Authorizing");
			proceedToOkta();
		}
	}

	public static void triggerSignOut(LoginActivity l) {
		l.signOut();
	}

	public final void signOut() {
		// Only a zero result goes on to handleLoginSuccess. Any other result is read as a bit mask
		// and each set bit is logged on its own, so a result of 9 logs both "session not cleared"
		// and "access token revocation failed".
		webAuthClient.signOut(this, new RequestCallback<Integer, AuthorizationException>() {
			@Override
			public void onSuccess(Integer result) {
				if (result == 0) {
					Log.d(getTag(), "signed out");
					if (getProgressDialog().isShowing()) {
						dismissProgressDialog();
					}
					handleLoginSuccess();
				}
				if ((result & 8) == 8) {
					Log.d(getTag(), "session not cleared");
				}
				if ((result & 1) == 1) {
					Log.d(getTag(), "access token revocation failed");
				}
				if ((result & 2) == 2) {
					Log.d(getTag(), "refresh token revocation failed");
				}
				if ((result & 4) == 4) {
					Log.d(getTag(), "failed to remove data");
				}
			}

			@Override
			public void onError(String error, AuthorizationException exception) {
				Log.d(getTag(), "onError: " + error);
			}
		});
	}

	public static String getTag() {
		return tag;
	}

	public static ProgressDialog getProgressDialog() {
		return progressDialog;
	}

	public static void dismissProgressDialog() {
		cancelProgressDialog();
	}

	public void handleLoginSuccess()
	{
		Log.i(tag, "in handleLoginSuccess");
		try {
			// Set before the next screen is chosen; a failure is only printed, and navigation
			// continues.
			AppState.enabled = true;
		}catch (Exception e)
		{
			e.printStackTrace();
		}

		// Complete dealer info goes straight to the tabs, otherwise the dealer details screen
		// opens first; in both cases this activity finishes afterwards.
		if (AppUtils.isDealerInfoComplete(context)) {
			AppLog.debug(tag, "in startNextActivityAfterDelay. in isDealerDataPresent. starting MainTabActivity");
			Intent intent = new Intent(context, MainTabActivity.class);
			context.startActivity(intent);

		} else {
			AppLog.debug(tag, "in startNextActivityAfterDelay. isDealerDataPresent absent. starting DealerDetailsActivity");
			startActivity(new Intent(context, DealerDetailsActivity.class));
		}
		finishLoginActivity();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	public static void finishLoginActivity() {
		finishActivity();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(tag, "onActivityRes");
		// Hands every result to the Okta client, including those for request code 999 from the
		// settings screens; results are ignored until proceedToOkta has built the client.
		if (webAuthClient != null) {
			webAuthClient.handleActivityResult(requestCode, resultCode, data);
		}
	}

	public void registerAuthCallback() {
		// Only AUTHORIZED moves on, by calling signOut, whose own callback continues the login;
		// SIGNED_OUT does nothing. A cancel closes the login, and an error shows a dialog whose
		// buttons also close it.
		ResultCallback<AuthorizationStatus, AuthorizationException> callback = new ResultCallback<AuthorizationStatus, AuthorizationException>() {
			@Override
			public void onSuccess(AuthorizationStatus status) {
				Log.d(getTag(), "AUTHORIZED");
				if (status == AuthorizationStatus.AUTHORIZED) {
					triggerSignOut(LoginActivity.this);
				} else if (status == AuthorizationStatus.SIGNED_OUT) {
				}
			}

			@Override
			public void onCancel() {
				Log.d(getTag(), "CANCELED!");
				if (getProgressDialog().isShowing()) {
					dismissProgressDialog();
				}
				finishLoginActivity();
			}

			@Override
			public void onError(String error, AuthorizationException exception) {
				Log.d("LoginActivity", exception.error + " onError " + error + "mwebauth session: " + webAuthClient.getSessionClient(), exception);
				if (getProgressDialog().isShowing()) {
					dismissProgressDialog();
				}
				// Error code 10 with exactly this description gets the browser alert string. Any
				// other error shows its code and upper-cased description, e.g. code 3 with "bad
				// state" shows "3: BAD STATE", and a null description gives "3: ".
				if (exception.code == 10 &&
						Objects.equals(exception.errorDescription, "No compatible browser found")) {
					showMessageDialog(LoginActivity.this, getResources().getString(R.string.browser_alert_message));
				} else {
					showMessageDialog(LoginActivity.this, Integer.toString(exception.code) + ": " + Objects.toString(exception.errorDescription, "").toUpperCase());
				}
			}
		};
		webAuthClient.registerCallback(callback, this);
	}

	public static void showMessageDialog(LoginActivity loginActivity, final String msg) {
			loginActivity.showDialogWithMessage(msg);
	}

	/*
	 * Shows the given message in a dialog; both buttons close the activity.
	 */
	public final void showDialogWithMessage(String message){
		// Reuses the connection dialog layout but replaces its text and button labels.
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.data_conn_on_dialog);
		dialog.show();

		TextView tv = (TextView) dialog.findViewById(R.id.tv_dialog);
		Button btnNo = (Button) dialog.findViewById(R.id.btn_no);
		Button btnYes = (Button) dialog.findViewById(R.id.btn_yes);

		tv.setText(message);

		btnNo.setText(R.string.cancel_label);
		btnYes.setText(R.string.ok_label);

		btnNo.setOnClickListener(v -> onCancelDialogClick(dialog, v));

		btnYes.setOnClickListener(v -> onConfirmDialogClick(dialog, v));
	}

	private void onConfirmDialogClick(Dialog dialog, View v) {
		dialog.dismiss();
		finish();
	}

	private void onCancelDialogClick(Dialog d, View v) {
		d.dismiss();
		finish();
	}

	/*******************************************************************************
	 *  Following code is for network specific conditions and other common methods
	 *******************************************************************************/


	/**
	 * network dialog for checking wifi and mobile service
	 * @param context
	 */
	public final void showNetworkDialog(Context context) {
		AppLog.debug(tag, "in showCustNetworkDialog");
		// Uses the same layout with its default text. No finishes the activity; Yes opens general
		// settings and falls back to the roaming screen if that call throws.
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.data_conn_on_dialog);
		dialog.show();
		Button noButton = (Button) dialog.findViewById(R.id.btn_no);
		Button yesButton = (Button) dialog.findViewById(R.id.btn_yes);
		noButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		yesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				try {
					triggerDataConnectionSetting(LoginActivity.this);
				} catch (Exception e) {
					AppLog.error(getTag(), "Not able to start data connection");
					e.printStackTrace();
					triggerSettingsNavigation(LoginActivity.this);
				}
			}
		});
	}

	/**
	 * navigation to Setting->Data Roaming screen
	 */
	public final void navigateToSettings() {
		try {
			AppLog.debug(tag, "in navigateToSettings");
			Intent intent=null;
			intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
			// Targets the phone app's settings component directly; if the launch throws, the
			// exception is caught and waitingForSettings stays false.
			intent.setComponent(new ComponentName("com.android.phone","com.android.phone.Settings"));
			startActivityForResult(intent, 999);
			waitingForSettings = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void triggerSettingsNavigation(final LoginActivity loginActivity) {
		loginActivity.navigateToSettings();
	}

	/**
	 * Navigation to Settings for data connection
	 */
	public final void navigateToDataConnectionSetting(){
		try {
			AppLog.debug(tag, "in navigateToSettingForDataConnection");
			Intent intent = null;
			intent = new Intent(Settings.ACTION_SETTINGS);
			// setFlags replaces rather than adds, so only FLAG_ACTIVITY_SINGLE_TOP remains on the
			// intent.
			intent.setFlags(0);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(intent, 999);
			waitingForSettings = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void triggerDataConnectionSetting(final LoginActivity loginActivity) {
		loginActivity.navigateToDataConnectionSetting();
	}


	@Override
	public void onRestart() {
		super.onRestart();
		AppLog.debug(tag, "in onRestart: " + waitingForSettings);
		// The flag is cleared before the recheck is scheduled, so a later restart without a
		// settings trip does not recheck again.
		if (waitingForSettings) {
			AppLog.debug(tag, "in onRestart. inside FLAG_SETTING_CALLED_FOR_ENABLE_DATA_CONNECTION");
			waitingForSettings = false;
			if (!((Activity) context).isFinishing())
				showProgressDialog(context.getString(R.string.wait_pd_msg));
			try {
				// Waits 5000 ms before rechecking; when it runs, the runnable first removes every
				// other pending callback and message on the shared handler.
				getHandler().postDelayed(new Runnable() {
					public void run() {
						if (getHandler() != null) {
							getHandler().removeCallbacksAndMessages(null);
						}
						recheckConnection(LoginActivity.this);
					}
				}, 5000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static Handler getHandler() {
		return handler;
	}

	/**
	 * on onRestart check if the wifi/data-connection is present
	 */
	public static void recheckConnection(final LoginActivity loginActivity) {
		loginActivity.checkConnection();
	}

	public final void checkConnection() {
		AppLog.debug(tag, "in checkConnection");
		// Does nothing once the activity is finishing. This path uses isNetworkConnected, unlike
		// the start-up check. The cancel after the branch closes whichever progress dialog is
		// showing at that point.
		if (!((Activity) context).isFinishing()) {
			AppLog.warning(tag, "in checkConnection. activity finishing so doing anything");
			if (ConnectivityHelper.isNetworkConnected(context)) {
				if (progressDialog.isShowing())
					cancelProgressDialog();
				showProgressDialog("Authorizing");
				proceedToOkta();
			} else {
				showNetworkDialog(context);
			}
			cancelProgressDialog();
		}
	}

	/**
	 * shows progress dialog with specified message
	 * @param message is the message shown on progress dialog
	 */
	public static void showProgressDialog(String message){
		try {
			AppLog.debug(tag, "in showProgressDialog");
			// A call while the dialog is already showing keeps the earlier message instead of
			// updating it.
			if(progressDialog!=null && !progressDialog.isShowing()) {
				progressDialog.setMessage(message);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setTitle(context.getString(R.string.progress_dialog_title));
				progressDialog.show();
			}else{
				AppLog.warning(tag, "mProgressDialog null or already showing");
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * cancel the progress dialog
	 */
	public static void cancelProgressDialog(){
		AppLog.debug(tag, "in cancelProgressDialog");
		try{
			if(!((Activity) context).isFinishing()) {

				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.cancel();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * finish the current activity
	 */
	public static void finishActivity() {
		Log.v(tag , "in finishActivity");
		// Finishes the instance stored in onCreate, which need not be the caller.
		activity.finish();
	}

	/** proceed to Okta
	 * 
	 */
	public final void proceedToOkta(){
		AppLog.debug(tag, "in proceedToOkta");

		// The config is read again on each call, so every recheck builds a fresh client, session
		// client and callback.
		oidcConfig = new OIDCConfig.Builder().withJsonFile(this, R.raw.okta_oidc_config).create();
		webAuthClient = new Okta.WebAuthBuilder()
				.withConfig(oidcConfig)
				.withContext(getApplicationContext())
				.browserMatchAll(true)
				.withTabColor(getResources().getColor(R.color.jd_green))
				.create();
		sessionClient = webAuthClient.getSessionClient();
		registerAuthCallback();
		// The result arrives through the callback registered just above, so registration has to
		// come before signIn.
		webAuthClient.signIn(this, null);
	}
}
