/*
 * Launch screen that posts the move to the next screen one second ahead, then starts background
 * work: an SMS read task, two alarm schedules, a badge refresh, export directory preparation when
 * storage write permission is granted, screen logging and a database file copy. When the delay
 * ends, the app type read at creation picks the destination. No type opens app selection, the
 * dealer type opens login or the licence agreement, and the user type opens the main menu, with
 * another SMS read, or terms and conditions. The splash finishes itself after the delay for every
 * type, including unrecognised ones.
 */
package com.wellatec.jdtelelinkmobile.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppLog;
import app.sms2.SmsReadTask;
import app.util2.AppUtils;
import app.util2.BadgeUtils;
import app.util2.Logger;
import app.util2.ReportExporter;

import com.wellatec.jdtelelinkdealer.activity.LoginActivity;
import com.wellatec.jdtelelinkmobile.R;
import com.wellatec.jdtelelinkmobile.receiver.AlarmBroadcastReceiver;
import com.wellatec.jdtelelinkmobile.receiver.ExportAlarmBroadcastReceiver;

public class SplashScreen extends AppCompatActivity 
{
	private static final String className = SplashScreen.class.getSimpleName();
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_layout);
		
		context = this;

		// The delayed runnable is posted before the work below, so an exception in that work
		// cannot stop navigation.
		startNextActivityAfterDelay();
		updateBadgeCount();
		// If the SMS task throws, the two alarms are not scheduled, but the second try block still
		// runs.
		try
		{
			SmsReadTask smsReadTask = new SmsReadTask(context);
			smsReadTask.execute();

			AlarmBroadcastReceiver.scheduleAlarm(context);
			
			ExportAlarmBroadcastReceiver.scheduleAlarm(context);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			//do this even if permission is denied
			checkStoragePermissionAndCleanup();
			logScreenResFolder();	
			AppUtils.copyDbFile(context);
		}
		catch (Exception ex)
		{
		    ex.printStackTrace();
		}
		catch (Throwable ex) 
		{
		    Logger.logError(className, "in Throwable Catch in onCreate");
		}
	}
	
	private void checkStoragePermissionAndCleanup()
	{
		// Check if the storage write permission is already available.
		int storageWritePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	    // Only the granted case starts the background task. A missing permission is logged and is
	    // not requested here.
	    if (storageWritePermission == PackageManager.PERMISSION_GRANTED)
		{
			// clean up exported data
			new ExportDeleteTask(context).execute();
		}
		else 
		{
			// Storage permission has not been granted.
			Logger.logInfoWithFile(className, "in checkExternalStoragePermission. no permission WRITE_EXTERNAL_STORAGE, export-delete aborted");
		}
	}

	private void logScreenResFolder()
	{
		try
		{
			AppUtils.logScreenInfo(getResources());
			// The same screen_size_resource_folder string is logged twice, once as info to the
			// file and once as a warning.
			Logger.logInfoWithFile(className,"in detect screen res folder: "+context.getString(R.string.screen_size_resource_folder));
			Logger.logWarning(className,"in detect screen res folder: "+context.getString(R.string.screen_size_resource_folder));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	private void updateBadgeCount()
	{
		try
		{
			//get stored badge count and set it again
			int badgeCount = BadgeUtils.getBadgeCount(context);
			Logger.logInfoWithFile(className, "badgeCount in prefs: " + badgeCount);
			// Writes the stored count back through BadgeUtils on every launch.
			BadgeUtils.setBadgeCount(context, badgeCount);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Calls prepareExportDirectory on a worker thread. Any Exception or Throwable is logged and
	 * swallowed, and onPostExecute only logs.
	 */
	public class ExportDeleteTask extends AsyncTask<Void, Void, Void>
	{
		Context context;
		
		public ExportDeleteTask(Context context)
		{
			this.context = context; 
		}
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			Logger.logInfoWithFile(className,"in doInBackground in AsyncExportDeleteData");
			try
			{
				ReportExporter.getInstance(context).prepareExportDirectory();
			} 
			catch (Exception e) 
			{
				Logger.logError(className,"in Catch in doInBackground in AsyncExportDeleteData. Exception:"+e.getLocalizedMessage());
				e.printStackTrace();
			}
			catch (Throwable e)
			{
				Logger.logError(className,"in Throwable Catch in doInBackground in AsyncExportDeleteData");
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);

			Logger.logDebug(className,"in onPostExecute in AsyncExportDeleteData");
		}
	}
	
	private void startNextActivityAfterDelay() 
	{	
		// Read once, when the runnable is posted, not when it fires.
		final String appType = AppUtils.getAppSelectedType(context);
		
		final Handler handler = new Handler();
		// The Handler is created on the UI thread, so the runnable runs there after 1000 ms.
		handler.postDelayed(new Runnable() 
		{

			@Override
			public void run() 
			{
				// A null or empty app type opens app selection. The current time in milliseconds,
				// as a decimal string, is then saved as the last SMS read time.
				if(TextUtils.isEmpty(appType))
				{
					Intent intent = new Intent(getContext(SplashScreen.this),SelectAppActivity.class);
					startActivity(intent);
					
					//store current date time in lastSmsReadDateTime
					String currentTime = "" + System.currentTimeMillis();
					AppUtils.setLastSmsReadDateTime(getContext(SplashScreen.this), currentTime);
					AppLog.info(className, "lastSMSReadDateTime set to "+ currentTime);
					
					AppUtils.setLastSmsReadDateTime(getContext(SplashScreen.this), currentTime);
					Logger.logDebug(className, "lastSMSReadDateTime set to "+currentTime);
				}
				else if(appType.equals("APP_SELECTED_TYPE_DEALER"))
				{
					if(AppUtils.getIsLicenceAgreed(getContext(SplashScreen.this)))
					{
						Logger.logInfoWithFile(className,"in startNextActivityAfterDelay. not DEBUG_LOGIN - proceding Login");
						
						Intent intentLogin = new Intent(getContext(SplashScreen.this), LoginActivity.class);
						startActivity(intentLogin);
					}
					else
					{
						Intent intentLicenceAgreement = new Intent(getContext(SplashScreen.this), com.wellatec.jdtelelinkdealer.activity.LicenseAgreementActivity.class);
						
						startActivity(intentLicenceAgreement);				
					}
				}
				else if(appType.equals("APP_SELECTED_TYPE_USER"))
				{
					boolean isLicenceAgreed = AppUtils.getIsLicenceAgreed(getContext(SplashScreen.this));
					//launch main menu if licence agreed, else terms and conditions
					if(isLicenceAgreed)
					{
						Intent intentMain = new Intent(getContext(SplashScreen.this), MenuActivity.class);
						startActivity(intentMain);
						
						Logger.logDebug(className, "in splshScreen. caliing AsyncReadData");
						SmsReadTask smsReadTask = new SmsReadTask(context);
						smsReadTask.execute();
					}
					else
					{
						Intent intentTermsCondi = new Intent(getContext(SplashScreen.this), TermsAndConditionsActivity.class);
						startActivity(intentTermsCondi);
					}
				}
				
				finish();
			}
		}, 1000);
	}
	private static String getClassName() 
	{
		return className;
	}
	/**
	 * Static accessor used inside the anonymous runnable to reach the activity's context field.
	 */
	private static Context getContext(SplashScreen splashScreen)
	{

		return splashScreen.context;
	}
}
