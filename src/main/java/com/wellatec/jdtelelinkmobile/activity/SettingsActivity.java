/*
 * Lets the user edit a stored dealer phone number and country code, pick a display language, and
 * view, open, add or delete tractors held by TractorDao. LoadTractorsTask reads the tractors on a
 * worker thread, stores them in the shared tractors list and binds that list to the list view
 * through TractorAdapter. The add and edit screens are started for a result with request codes 2
 * and 21, and a result for either code reloads the list. The phone number and country code are
 * saved through AppUtils before opening the edit or add screen or the language dialog. A language
 * change can end in restartApp.
 */
package com.wellatec.jdtelelinkmobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import androidx.appcompat.app.AppCompatActivity;

import app.session.SettingsCache;
import app.alerts.store.TractorDao;
import app.alert.model.MachineInfo;
import app.connectivity.ConnectivityHelper;
import app.util2.AppUtils;
import app.util2.Logger;

import com.wellatec.jdtelelinkmobile.R;

import java.util.ArrayList;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener
{
	private EditText 	phoneNumberInput;
	private EditText 	countryCodeInput;
	private TextView 	countryCodePlusLabel;
	private ListView  	tractorListView;
	
	/**
	 * Holds only the country code with a leading "+" ensured; it has no subscriber digits.
	 * updateFullPhoneNumber rebuilds it from the country code field, and it is the value saved as
	 * the dealer country code.
	 */
	private String 	fullPhoneNumber;
	/**
	 * Shared by the list view, the adapter and the click handlers. Each LoadTractorsTask that
	 * returns a non-null result replaces it, and it stays null until then. Item clicks can only
	 * happen once an adapter has been bound over it.
	 */
	private ArrayList<MachineInfo> tractors;
	
	/**
	 * Recreated on every showTractorList call. It holds the same list object as tractors, so
	 * removing an entry from tractors and then calling notifyDataSetChanged updates the rows.
	 */
	private TractorAdapter tractorAdapter;
	
	private	static final String className = SettingsActivity.class.getSimpleName();
	
	private Context context;
	/**
	 * Set in onCreate after initViews. The listeners that use it run only on user clicks, after
	 * onCreate has returned.
	 */
	private TractorDao tractorDao;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_layout);
					
		context = this;

		// Must run before the task starts, because onPostExecute uses tractorListView through
		// showTractorList.
		initViews();
		
		tractorDao = TractorDao.getInstance(context);
		new LoadTractorsTask().execute();
	}
	
	
	/**
	 * Reads all tractors on a worker thread, then on the UI thread swaps them into tractors and
	 * rebinds the list. Each load needs a new instance because an AsyncTask can be executed only
	 * once.
	 */
	public class LoadTractorsTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Written only in doInBackground and read only in onPostExecute, which runs after
		 * doInBackground finishes.
		 */
		private ArrayList<MachineInfo> loaded;
		
		private LoadTractorsTask()
		{
			
		}
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			Logger.logInfoWithFile(className,"in doInBackground in AsyncGetAllTractor");
			loaded = tractorDao.getAllTractors();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			
			// A null result from the DAO leaves the previous list and adapter in place, so the old
			// rows stay on screen.
			if(loaded != null)
			{
				tractors = loaded;
				Logger.logInfoWithFile(className,"in onPostExecute. calling showTractorList");
				showTractorList();
			}
			else
			{
				Logger.logWarning(className,"in onPostExecute AsyncGetAllTractor. tractor database empty");
			}
		}
	}
	
	private void initViews() 
	{
		ImageView ivExpSett = (ImageView) findViewById(R.id.mIvExportSettings);
		ivExpSett.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				try 
				{
					// warn when there is no data connection, then open the export screen anyway
					if(!ConnectivityHelper.isWifiOrMobileConnected(context))
					{
						Toast.makeText(context, context.getString(R.string.data_connection_not_enabled), Toast.LENGTH_SHORT)
						.show();
					}
					
					Intent intentExport = new Intent(context, ExportActivity.class);
					startActivity(intentExport);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		
		setTitle(getResources().getString(R.string.settings_label));

		phoneNumberInput = (EditText) findViewById(R.id.mEtMobNoOnly);
		countryCodeInput = (EditText) findViewById(R.id.mEtCountryCodeSA);

		countryCodeInput.setCursorVisible(false);

		countryCodePlusLabel = (TextView) findViewById(R.id.mEtCountryCodeSAPlus);
		
		// Both fields are prefilled from the saved values, so the screen shows the last number
		// stored by validateAndSavePhone or by an item click.
		phoneNumberInput.setText(AppUtils.getDealerNumberOnly(context));
		
		if(!AppUtils.getDealerCountryCode(context).isEmpty())
		{
			countryCodeInput.setText(AppUtils.getDealerCountryCode(context));
			//the plus label is shown only when there is no country code
			countryCodePlusLabel.setVisibility(View.GONE);
		}

		TextView txtVwChangeLang = (TextView) findViewById(R.id.mTxtVwChangeLang);
				
		String selectedLang = AppUtils.getSelectedLanguage(context);
		Logger.logInfo(className, "selectedLang: "+selectedLang);
		
		//show the saved language, if any
		if(!TextUtils.isEmpty(selectedLang))
		{
			txtVwChangeLang.setText(selectedLang);
		}

		((ImageView) findViewById(R.id.ivAddTractor)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.dealer_no_parent_linear_layout)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.lang_parent_linear_layout)).setOnClickListener(this);
		
		tractorListView = (ListView) findViewById(R.id.mListViewTractor);
		
		// Sets fullPhoneNumber from the prefilled country code, so it has a value before any
		// click.
		updateFullPhoneNumber();
		
		tractorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
	        {
				Logger.logInfo(className,"onItemClick for mListViewTractor");
				// The current field contents are saved without the checks the add path runs first.
				// For example, an empty country code field is stored as "+".
				updateFullPhoneNumber();
				AppUtils.setDealerCountryCode(context, fullPhoneNumber);
				AppUtils.setDealerNumberOnly(context, phoneNumberInput.getText().toString().trim());
				
	        	Intent intentTrac = new Intent(SettingsActivity.this, TractorUpdateActivity.class);
				// The chosen tractor is passed through the static SettingsCache.nextTractor field
				// rather than the intent. Request code 21 makes onActivityResult reload the list
				// when the edit screen returns.
				SettingsCache.nextTractor = tractors.get(position);
				startActivityForResult(intentTrac, 21);
	        }

	    });
		tractorListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position, long arg3)
			{
				Logger.logInfo(className,"setOnItemLongClickListener for mListViewTractor");
			
				try
				{
					// The cast works because context is this activity. The check skips building a
					// dialog for an activity that is finishing.
					if(!((Activity)context).isFinishing())
					{
						final Dialog dialog = new Dialog(context);
						
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.delete_machine_layout);
						
						Button yesBtn = (Button) dialog.findViewById(R.id.btn_yes_delete_machine);
						Button noBtn = (Button) dialog.findViewById(R.id.btn_no_delete_machine);
						
						yesBtn.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View arg0) 
							{
								dialog.dismiss();
								
								// Uses the position captured at the long press. The tractor is
								// removed from the in-memory list only when the DAO reports more
								// than zero rows deleted, so the list matches the store when the
								// delete fails.
								MachineInfo tractor = tractors.get(position);
								int deleteResult = tractorDao.deleteTractor(tractor);
								Logger.logInfo(className,"in setOnItemLongClickListener. deleteResult: "+deleteResult);
								
								if(deleteResult > 0)
								{
									tractors.remove(position);
									tractorAdapter.notifyDataSetChanged();
									
									AppUtils.handleMachineDelete(context,tractor);
								}
								else
								{
									Logger.logInfo(className,"in setOnItemLongClickListener. Delete Combine Failed!");
								}
							}
						});
						
						noBtn.setOnClickListener(new View.OnClickListener() 
						{
							@Override
							public void onClick(View v) 
							{
								dialog.dismiss();
							}
						});
						
						dialog.show();
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				// Returning true consumes the long press.
				return true;
			}
		});
		
		txtVwChangeLang.requestFocus();
	}

	
	/**
	 * Requires the untrimmed length of the given field to be between 7 and 15 and its trimmed text
	 * to be numeric. For example, "12345" fails the length test, and "9876543210" passes when
	 * isStringNumeric accepts it. On success it saves phoneNumberInput and fullPhoneNumber and
	 * clears the error. On failure the error is always shown on phoneNumberInput. Both callers
	 * pass phoneNumberInput.
	 */
	public Boolean validateAndSavePhone(EditText editTextPhone) 
	{
		updateFullPhoneNumber();
		
		//phone number must have 7 to 15 digits
		if (7 <= editTextPhone.getText().length() && editTextPhone.getText().length() <= 15
		&& AppUtils.isStringNumeric(editTextPhone.getText().toString().trim()))
		{
			phoneNumberInput.setError(null);
			
			AppUtils.setDealerNumberOnly(context, phoneNumberInput.getText().toString().trim());
			AppUtils.setDealerCountryCode(context, fullPhoneNumber);
			return true;
		} 
		else
		{
			
			phoneNumberInput.setError(context.getString(R.string.phone_no_length_not_valid_label));
			phoneNumberInput.requestFocus();
			return false;
		}			
	}
	
	/**
	 * Adds a "+" unless the trimmed country code already contains one anywhere. For example, "12"
	 * becomes "+12", "+12" stays "+12", and an empty field becomes "+".
	 */
	public void updateFullPhoneNumber()
	{
		if(countryCodeInput.getText().toString().trim().contains("+"))
		{
			fullPhoneNumber = countryCodeInput.getText().toString().trim();
		}
		else
		{
			fullPhoneNumber = "+"+countryCodeInput.getText().toString().trim();
		}
	}

	/**
	 * Called after each non-null load. It binds a new adapter over the current tractors list.
	 */
	public void showTractorList() 
	{
		tractorAdapter = new TractorAdapter(context, tractors);
		tractorListView.setAdapter(tractorAdapter);
	}
	
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(reqCode, resultCode, data);
	    Logger.logInfo(className,"in onActivityResult. reqCode: "+reqCode+"  & resultCode: "+resultCode);
	   
	    // Request code 2 comes from the add screen started in onClick. resultCode is not checked,
	    // so the list reloads for any result.
	    if(reqCode == 2)
	    {
	    	Logger.logInfo(className,"in onActivityResult. case KEY_RETURN_VALUE_OF_ADD_TRACTOR in if");

			new LoadTractorsTask().execute();	    	
	    }
	    else if(reqCode == 21)
	    {
	    	Logger.logInfo(className,"in onActivityResult. case KEY_RETURN_VALUE_OF_UPDATE_MACHINE in if");

			new LoadTractorsTask().execute();	    	
	    }
	    else
	    {
	    	Logger.logWarning(className,"in onActivityResult. case default");
	    }
	}
	
	/**
	 * Shows one row per tractor with its name and a marker. It reads the list it was given, which
	 * is the activity's tractors object.
	 */
	public class TractorAdapter extends BaseAdapter
	{
		private Context context;
		private ArrayList<MachineInfo> tractors;
		private LayoutInflater inflater;
		
		public TractorAdapter(Context context, ArrayList<MachineInfo> tractors) 
		{
			super();
			this.context = context;
			this.tractors = tractors;
			
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public MachineInfo getItem(int position) 
		{
			return tractors.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public int getCount() 
		{
			return tractors.size();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// A recycled row keeps its holder in the view tag, so findViewById runs only when a
			// row is first inflated.
			ViewHolder holder;
			
			if (convertView == null) 
			{
				convertView = inflater.inflate(R.layout.list_row_layout, parent, false);				
				
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.tvTractorName);
				
				holder.registerIcon =(ImageView) convertView.findViewById(R.id.imageViewRegister);

				convertView.setTag(holder);
			} 
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			MachineInfo tractor = tractors.get(position);
			
			holder.nameView.setText(tractor.getMachineName());

			// The marker is hidden only when getQSettingChangeResponse and
			// getISettingChangeResponse both return 1. Any other pair, such as 1 and 0, shows the
			// not_registered image. Both branches set the image and the visibility, because a
			// recycled row still carries the previous tractor's state.
			if(1 == (tractor.getQSettingChangeResponse()) && 1==(tractor.getISettingChangeResponse()))
			{
				holder.registerIcon.setImageResource(android.R.color.transparent);
				holder.registerIcon.setVisibility(View.INVISIBLE);
			}
			else
			{
				holder.registerIcon.setImageResource(R.drawable.not_registered);
				holder.registerIcon.setVisibility(View.VISIBLE);		
			}

			return convertView;
		}
		
		public class ViewHolder 
			{
				TextView 	nameView;
				ImageView 	registerIcon;
			}
	}

	/**
	 * Handles the add-tractor icon and the language row. Clicks on the dealer number row are also
	 * routed here and reach the default case.
	 */
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		// The checks run in order and stop at the first failure: empty phone number, empty country
		// code, a country code AppUtils rejects, then the 7 to 15 digit rule, which also saves
		// both values. Only after all of them pass is the add screen started with request code 2.
		case R.id.ivAddTractor:
			
			updateFullPhoneNumber();
			
			//phone number must not be empty
			if(TextUtils.isEmpty(phoneNumberInput.getText().toString().trim()))
			{
				phoneNumberInput.setError(context.getString(R.string.field_cannot_be_empty_label));
				phoneNumberInput.requestFocus();
				return;
			}
			//country code must not be empty
			else if(TextUtils.isEmpty(countryCodeInput.getText().toString().trim()))
			{
				countryCodeInput.setError(context.getString(R.string.field_cannot_be_empty_label));
				countryCodeInput.requestFocus();
				return;
			}
			else if(AppUtils.isCountryCodeWrong(fullPhoneNumber))
			{
				countryCodeInput.setError(context.getString(R.string.country_code_invalid));
				countryCodeInput.requestFocus();
				return;
			}
			
			if(!validateAndSavePhone(phoneNumberInput))
			{
				return;
			}
			Intent intentAdd = new Intent(context, TractorAddActivity.class);
			startActivityForResult(intentAdd, 2);
			
			break;

		case R.id.lang_parent_linear_layout:
			//validate phone no first
			if(!validateAndSavePhone(phoneNumberInput))
			{
				return;
			}
			showLanguageDialog();
			
			break;

		default:
			break;
		}
	}


	/**
	 * Lists the language names from SettingsCache in a dialog. Picking the saved language returns
	 * at once. Picking another one applies its locale, saves the choice and a restart flag, clears
	 * the cached beacon interval labels, and calls restartApp only when both saves return true.
	 */
	private void showLanguageDialog()
	{
		try 
		{
			if(!((Activity)context).isFinishing())
			{
				Logger.logInfo(className,"in showLanguageSpinner");
				// Built once and used by both the adapter and the click handler, so position
				// indexes the same entries the dialog shows.
				final ArrayList<String> languages = new ArrayList<String>(SettingsCache.getLanguageNames(context));
				
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
				builder.setTitle(context.getString(R.string.change_lang));
		        builder.setAdapter(new LanguageAdapter(context, languages), new DialogInterface.OnClickListener() 
		        {
		            public void onClick(DialogInterface dialog, int position) 
		            {
		            	String previousSelectedLang = AppUtils.getSelectedLanguage(context);
		            	String selectedLang = languages.get(position);
		            	Logger.logInfo(className,"in onClick in setAdapter. position: "+position);
						if (previousSelectedLang!=null && previousSelectedLang.equals(selectedLang)) 
						{
							Logger.logInfo(className,"in onClick in setAdapter. same as previous selected. So returning");
							return;
						}
						else
						{
							Logger.logInfo(className,"in onClick in setAdapter. different lang than previous");
							// The name is mapped to a code through SettingsCache.getLanguageCodes.
							// The locale is changed before the saves, so it stays applied even
							// when a save returns false.
							AppUtils.changeLocale(context, SettingsCache.getLanguageCodes(context).get(selectedLang));
							boolean resLang = AppUtils.setSelectedLanguage(context, selectedLang);
							boolean resLangCommit = AppUtils.setLangChangeRestartFlag(context, true);
							
							SettingsCache.isRunning = true;
							SettingsCache.beaconIntervalLabels = null;
							SettingsCache.beaconIntervalLabelToKey = null;
							
			            	//restart only when the language change was saved
							if (resLang && resLangCommit)
							{
								restartApp();
							}
							else
							{
								Logger.logInfo(className,"in onItemSelected in setOnItemSelectedListener. Lang changes not commited in presfs, so not restarting app");
							}
							
			            	Logger.logInfo(className,"in onItemSelected in setOnItemSelectedListener. langList.get(position): "+selectedLang);
						}
		            }
		        });
		        
		        // builder.show() returns the dialog after showing it, so the tinting below applies
		        // to a visible dialog.
		        AlertDialog dialog = builder.show();
		        
				//tint the title divider and title text of the dialog green
			    try
			    {
			    	// The divider and the title are looked up by platform resource identifier.
			    	// Each lookup has its own try, so a null view only skips that one tint.
			    	int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
			    	View divider = dialog.findViewById(dividerId);
			    	divider.setBackgroundColor(ContextCompat.getColor(context, R.color.jd_green));
				}
				catch (Exception e)
				{
					Logger.logError(className, "Exception in showLanguageDialog");
					e.printStackTrace();
				}
				catch (Throwable e)
				{
					Logger.logError(className, "Throwable in showLanguageDialog");
				} 

				try
				{
			    int textViewId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
			    TextView tv = (TextView) dialog.findViewById(textViewId);
			    tv.setTextColor(ContextCompat.getColor(context, R.color.jd_green));
				}
				catch (Exception e)
				{
					Logger.logError(className, "Exception in showLanguageDialog");
					e.printStackTrace();
				}
				catch (Throwable e)
				{
					Logger.logError(className, "Throwable in showLanguageDialog");
				} 
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Signals this process's own pid twice, first with killProcess and then with SIGNAL_KILL. The
	 * code after those calls logs and starts a home-category intent.
	 */
	public void restartApp()
	{
		String className = SettingsActivity.class.getSimpleName();
		Logger.logInfo(className,"in restartApp");
		
		int pid = Process.myPid();
		Process.killProcess(pid);
		Process.sendSignal(pid, Process.SIGNAL_KILL);
                     
		Logger.logInfo(className,"in restartApp. after killProcess");
		
		Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	/**
	 * Inflates a new row on every getView call and never reuses convertView.
	 */
	class LanguageAdapter extends BaseAdapter
	{
		ArrayList<String> languages;
		Context context;
		LayoutInflater inflater;
		
		public LanguageAdapter(Context context, ArrayList<String> languages) 
		{
			super();
			this.context = context;
			this.languages = languages;
			
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public String getItem(int position) 
		{
			return languages.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public int getCount() 
		{
			return languages.size();
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View row = inflater.inflate(R.layout.select_lang_row, parent, false);
			TextView tvSelectLangRow = (TextView) row.findViewById(R.id.tvSelectLangRow);
			tvSelectLangRow.setText(languages.get(position));
			
			return row;
		}
	}

	/**
	 * Back finishes the activity, and the key event is still passed to the superclass afterwards.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		Logger.logDebug(className, "onKeyDown");
		
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
            finish();
        }
		return super.onKeyDown(keyCode, event);
	}
}
