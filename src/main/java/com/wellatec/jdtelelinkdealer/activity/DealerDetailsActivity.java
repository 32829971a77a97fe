/*
 * Shows a form for the dealer's details (dealership name, dealer name, country code and phone
 * number) and stores them in preferences through AppUtils. The form opens read-only with an Edit
 * button when a usable phone number is already stored, and editable otherwise. The one button
 * first unlocks the fields, then on the next press validates them, saves them and opens
 * MainTabActivity. If the phone number changed from the stored one, a background thread updates
 * the registration status of matching machines in MachineRepository. Pressing back while editing
 * asks through a dialog whether to save.
 */
package com.wellatec.jdtelelinkdealer.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.data.MachineRepository;
import app.model.AlertDetails;
import app.util.AppLog;
import app.util.AppUtils;

import com.wellatec.jdtelelinkmobile.R;

import java.util.ArrayList;

public class DealerDetailsActivity extends Activity {

    public static final String TAG = DealerDetailsActivity.class.getSimpleName();
    /**
     * True means the fields are locked and the button reads Edit; false means the fields are
     * editable and the button saves, which also makes back presses show the save dialog.
     */
    public boolean FLAG_EDIT_MODE = true;
    public EditText countryCodeView, dealershipNameView, dealerNameView, phoneNoView;
    public TextView countryCodePlusView;
    public Button saveButton;
    /**
     * Working copies of the field values, filled by validateInputs and read by saveValuesInPrefs;
     * oldPhoneNo holds the number stored when the screen opened and stays null if none was usable.
     */
    public String dealershipName, countryCode, dealerName, phoneNo, oldPhoneNo, fieldEmptyError;

    public Context context;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dealer_details_layout);
        context = this;
        initUi();
    }

    /*
    Method to init all the UI elements.
     */
    public final void initUi() {
        AppLog.debug(TAG, "in initUI");
        setTitle(context.getString(R.string.dealer_details));
        context = this;
        fieldEmptyError = getString(R.string.field_cannot_be_empty_label);
        countryCodeView = findViewById(R.id.mEtDealerCountryCode);
        this.dealershipNameView = findViewById(R.id.mEtDealershipName);
        this.dealerNameView = findViewById(R.id.mEtDealerName);
        this.countryCodeView = findViewById(R.id.mEtDealerCountryCode);
        this.phoneNoView = findViewById(R.id.mEtDealerMobNo);
        // The raw input type only asks for a numeric keyboard and does not block other characters,
        // so validateInputs still checks the number with isStringNumeric.
        this.phoneNoView.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        this.countryCodePlusView = findViewById(R.id.mEtDealerCountryCodePlus);
        this.saveButton = findViewById(R.id.mSaveBtn);
        this.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //If in edit mode i.e. mSaveBtn showing edit
                if (FLAG_EDIT_MODE) {
                    AppLog.verbose(TAG, "in onClickSaveBtn. in if");
                    countryCodeView.setEnabled(true);
                    dealershipNameView.setEnabled(true);
                    dealerNameView.setEnabled(true);
                    phoneNoView.setEnabled(true);
                    saveButton.setText(context.getString(R.string.save_label));
                    countryCodeView.setBackgroundResource(R.drawable.active_underline);
                    dealershipNameView.setBackgroundResource(R.drawable.active_underline);
                    dealerNameView.setBackgroundResource(R.drawable.active_underline);
                    phoneNoView.setBackgroundResource(R.drawable.active_underline);
                    // After this press the next click goes to saveClicked, so a save always needs
                    // the fields to have been unlocked first.
                    FLAG_EDIT_MODE = false;
                } else {
                    AppLog.verbose(TAG, "in onClickSaveBtn. in else");
                    saveClicked();
                }
            }
        });

        //fill values if already present
        String dealerShipNamePresent;
        dealerShipNamePresent = AppUtils.getDealerShipName(context);
        if (dealerShipNamePresent != null) {
            dealershipNameView.setText(dealerShipNamePresent);
        }

        // The stored code is only shown when a dealership name is stored, so a code saved without
        // a name stays hidden.
        countryCode = AppUtils.getDealerCountryCode(context);

        if (dealerShipNamePresent != null) {
            // A code saved by saveValuesInPrefs already starts with "+", so the separate "+" label
            // is hidden to avoid showing it twice.
            countryCodePlusView.setVisibility(View.GONE);
            countryCodeView.setText(countryCode);
        }

        String dealerNamePresent;
        dealerNamePresent = AppUtils.getDealerName(context);
        if (dealerNamePresent != null) {
            dealerNameView.setText(dealerNamePresent);
        }


        String phoneNoPresent = AppUtils.getDealerMobNoOnly(context);
        // Saved details count as complete only if a stored number exists and is at most 15
        // characters. Then the form opens read-only and the button reads Edit. Otherwise it opens
        // editable and a back press asks whether to save.
        if (phoneNoPresent != null && phoneNoPresent.length() <= 15) {
            AppLog.verbose(TAG, "in initUi. in if. phoneNo: " + phoneNoPresent);
            phoneNoView.setText(phoneNoPresent);
            saveButton.setText(context.getString(R.string.edit_label));
            //disable every thing
            dealershipNameView.setEnabled(false);
            countryCodeView.setEnabled(false);
            dealerNameView.setEnabled(false);
            phoneNoView.setEnabled(false);

            FLAG_EDIT_MODE = true;

            // Remembered so that saveClicked can tell whether the number was changed; in the else
            // branch it stays null.
            oldPhoneNo = phoneNoPresent;
        } else {
            AppLog.verbose(TAG, "in initUi. in if. phoneNo " + phoneNoPresent + "..... FLAG_EDIT_MODE made false");
            // Editable from the start, so the first click saves directly instead of unlocking.
            FLAG_EDIT_MODE = false;
            dealershipNameView.setEnabled(true);
            countryCodeView.setEnabled(true);
            dealerNameView.setEnabled(true);
            phoneNoView.setEnabled(true);
        }
    }

    /*
    Method called when save button pressed
    //1. validate inputs
    //2. If validated then save values and go to next activity
     */
    public final void saveClicked() {
        AppLog.debug(TAG, "in saveClicked");
        boolean isInputsValid;
        isInputsValid = validateInputs();
        if (isInputsValid) {
            saveValuesInPrefs();
            AppLog.debug(TAG, "in saveClicked. after saveValuesInPrefs()");

            // A null oldPhoneNo means no number was stored when the screen opened, so a first-time
            // save never touches the machines. Only a change from a stored number, for example
            // "9876543210" to "9876500000", starts the update.
            if (oldPhoneNo != null) {
                if (oldPhoneNo.equals(phoneNo)) {
                    AppLog.debug(TAG, "in saveClicked. mob no old: " + oldPhoneNo + " is same as new: " + phoneNo);
                } else {
                    AppLog.debug(TAG, "in saveClicked. mob no old: " + oldPhoneNo + " is different than new: " + phoneNo + " .So updating machines");
                    updateCorrespondingMachines();
                    // The activity finishes right after, so this mainly matters if it stays open,
                    // for example when goToNextActivity is not reached.
                    oldPhoneNo = phoneNo;
                    AppLog.debug(TAG, "in saveClicked. now mOldDealerNo made: " + oldPhoneNo);
                }
            }
            goToNextActivity();
        }

    }

    /*
    Method to validate inputs.
    @return boolean isValuesPresent
     */
    public final boolean validateInputs() {
        AppLog.debug(TAG, "in isValuesPresent");
        boolean isValuesPresent = false;

        // The "+" is prepended before the empty check. This means countryCode is never empty and
        // the two TextUtils.isEmpty(countryCode) checks below never fire. An empty field arrives
        // as "+" and is judged only by isCountryCodeWrong.
        // A stored code is shown with its "+", which is not added twice.
        countryCode = "+" + countryCodeView.getText().toString().trim().replaceFirst("^\\+", "");
        // Each field is trimmed, so a value of only spaces counts as empty in the checks below.
        dealershipName = dealershipNameView.getText().toString().trim();
        dealerName = dealerNameView.getText().toString().trim();
        phoneNo = phoneNoView.getText().toString().trim();

        if (TextUtils.isEmpty(phoneNo)) {
            phoneNoView.setError(fieldEmptyError);
            phoneNoView.requestFocus();
        } else if (phoneNo.length() > 15 || phoneNo.length() < 7 || !AppUtils.isStringNumeric(phoneNo)) {
            // Writes the trimmed text back into the field and clears any earlier error before
            // showing the length message.
            phoneNoView.setText(phoneNo);
            phoneNoView.setError(null);
            phoneNoView.setError(context.getString(R.string.phone_no_length_not_valid_label));
            phoneNoView.requestFocus();
            return isValuesPresent;
        }
        AppLog.debug(TAG, "in areValuesProper. after mEtDealerMobNo");


        if (TextUtils.isEmpty(countryCode)) {
            countryCodeView.setError(fieldEmptyError);
            countryCodeView.requestFocus();
        } else if (AppUtils.isCountryCodeWrong(countryCode)) {
            // Shows the normalised code with its "+", so the user sees what was tested. An empty
            // field therefore reappears as "+".
            countryCodeView.setText(countryCode);
            countryCodeView.setError(null);
            countryCodeView.setError(context.getString(R.string.country_code_length_not_valid_label));
            countryCodeView.requestFocus();
            return isValuesPresent;
        }
        AppLog.debug(TAG, "in areValuesProper. after mEtDealerCountryCode");


        // The nested checks run in the order dealership name, dealer name, phone number, country
        // code. The first empty one gets the error and the rest are skipped. The result becomes
        // true only when all four are non-empty and the format checks above passed.
        if (TextUtils.isEmpty(dealershipName)) {
            dealershipNameView.setError(fieldEmptyError);
            dealershipNameView.requestFocus();
        } else {
            dealershipNameView.setError(null);

            if (TextUtils.isEmpty(dealerName)) {
                dealerNameView.setError(fieldEmptyError);
                dealerNameView.requestFocus();
            } else {
                dealerNameView.setError(null);

                if (TextUtils.isEmpty(phoneNo)) {
                    phoneNoView.setError(fieldEmptyError);
                    phoneNoView.requestFocus();
                } else {
                    phoneNoView.setError(null);

                    if (TextUtils.isEmpty(countryCode)) {
                        countryCodeView.setError(fieldEmptyError);
                        countryCodeView.requestFocus();
                    } else {
                        countryCodeView.setError(null);
                        isValuesPresent = true;
                    }
                }
            }
        }

        return isValuesPresent;
    }

    /*
    Method to navigate to next activity
     */
    public final void goToNextActivity() {
        AppLog.verbose(TAG, "in goToNextActivity");
        Intent intent = new Intent(context, MainTabActivity.class);
        // With CLEAR_TOP, an existing MainTabActivity in the task has the activities above it
        // removed instead of a second copy being stacked. finish() then also removes this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /*
    Method to save values in SharedPreferences
     */
    public final void saveValuesInPrefs() {
        AppLog.verbose(TAG, "in saveValuesInPrefs");
        // The country code is stored with its leading "+", which initUi relies on when it hides
        // the separate "+" label.
        AppUtils.setDealerShipName(context, dealershipName);
        AppUtils.setDealerName(context, dealerName);
        AppUtils.setDealerMobNoOnly(context, phoneNo);
        AppUtils.setDealerCountryCode(context, countryCode);
    }

    @Override
    public void onBackPressed() {
        // While editing, back does not leave at once. The dialog lets the user save or drop the
        // changes.
        if (!FLAG_EDIT_MODE) {
            AppLog.verbose(TAG, "in onBackPressed. in if(FLAG_EDIT_MODE)");
            showPopUp();
        } else {
            AppLog.verbose(TAG, "in onBackPressed. in else(FLAG_EDIT_MODE)");
            super.onBackPressed();
        }

    }

    /**
     * Method to show pop up
     */
    public final void showPopUp() {
        AppLog.verbose(TAG, "in showPopUp");
        try {
            // Skips the dialog when the activity is already finishing, so no dialog is opened on a
            // closing window.
            if (!((Activity) context).isFinishing()) {
                AppLog.info(TAG, "in showPopUp");
                final Dialog dialog;
                dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dealer_deatil_save_dialog_layout);

                dialog.show();
                Button yesMobile = dialog.findViewById(R.id.btn_yes_setting_save);
                Button noMobile = dialog.findViewById(R.id.btn_no_setting_save);

                // Yes runs the full save path. If validation fails, the screen stays open with the
                // field errors shown and the user is still in edit mode.
                yesMobile.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                        saveClicked();
                    }
                });

                // No closes the screen without saving; the stored preferences keep their earlier
                // values.
                noMobile.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                        finish();
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updating corresponding machines happens in this method
     */
    public final void updateCorrespondingMachines() {
        // Runs the repository reads and writes on a new thread so the UI thread is not blocked.
        // The thread keeps running while goToNextActivity finishes this screen, and it holds on to
        // the activity through context. Exceptions inside the thread are printed and otherwise
        // dropped, so a failed update does not stop navigation.
        AppLog.verbose(TAG, "in updateCorrespondingMachines");
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ArrayList<AlertDetails> machines = MachineRepository.getInstance(context).getAllMachines();

                        // A null list leaves all machines unchanged.
                        if (machines != null) {
                            for (AlertDetails tractor : machines) {
                                //1 imply that user was registered with given machine, which need to be deregistered
                                if (tractor.getDealerRegistrationStatus() == 1) {
                                    //If info not complete then mark for unRegister
                                    if (tractor.getI10SmsStatus() != 1 || tractor.getI12SmsStatus() != 1) {
                                        AppLog.verbose(TAG, "Combine " + tractor.getSerialNumber() + " was dealer registered, but not sending info complete, so should make unRegister");
                                        tractor.setDealerRegistrationStatus(2);
                                        long status = MachineRepository.getInstance(context).updateMachine(tractor);
                                        // updateMachine's return value counts as success only when
                                        // positive; a failure is just logged and the loop goes on
                                        // to the next machine.
                                        if (status > 0) {
                                            AppLog.verbose(TAG, "Tractor " + tractor.getSerialNumber() + " update success");
                                        } else {
                                            AppLog.error(TAG, "Tractor " + tractor.getSerialNumber() + " updating failed");
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
