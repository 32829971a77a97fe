/*
 * Adds a tractor using the update screen's layout: onCreate relabels the header, pre-fills the
 * dealer's country code and hides the rows this screen does not use. saveClicked runs its checks
 * in a fixed order and stops at the first failure, which showError marks on the field and focuses.
 * Only when every check passes is a Machine built and inserted, and a positive row id ends the
 * screen with RESULT_OK. isDuplicate scans every stored tractor for the same name or the same
 * country code plus number.
 */
package com.wellatec.jdtelelinkmobile.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.wellatec.jdtelelinkmobile.R;

import app.alert.model.Machine;
import app.alert.model.MachineInfo;
import app.alerts.store.TractorDao;
import app.session.SettingsCache;
import app.util2.AppUtils;
import app.util2.Logger;

import java.util.ArrayList;

/**
 * Adds a tractor of the user: its name and its telematics device number with country code, checked
 * as the update screen checks them and saved through TractorDao with a 10-minute beacon and auto
 * update off. Shares the update screen's layout.
 */
public class TractorAddActivity extends AppCompatActivity {
    public static final String TAG = TractorAddActivity.class.getSimpleName();
    public EditText tractorNameEdit;
    public EditText countryCodeEdit;
    public EditText teleDeviceNumberEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tractor_update_layout);
        ((TextView) findViewById(R.id.mTvHeaderMU)).setText(R.string.tractor_add);
        tractorNameEdit = (EditText) findViewById(R.id.mEtTractorNameU);
        countryCodeEdit = (EditText) findViewById(R.id.mEtCountryCodeTU);
        teleDeviceNumberEdit = (EditText) findViewById(R.id.mEtTelDevNo);
        // Pre-filled with the dealer's code; the user can still change it.
        countryCodeEdit.setText(AppUtils.getDealerCountryCode(this));
        findViewById(R.id.btn_Save).setOnClickListener(view -> saveClicked());
        findViewById(R.id.btn_Cancel).setOnClickListener(view -> finish());
        // These rows and the auto-update control are hidden, leaving only the name, country code
        // and device number.
        for (int id : new int[] {R.id.ll_3rd_row_parent, R.id.ll_4th_row_parent, R.id.ll_5th_row_parent, R.id.mAutoUpdateData}) {
            findViewById(id).setVisibility(View.GONE);
        }
    }

    public final void saveClicked() {
        // Inputs are trimmed, so a name made only of spaces counts as empty and surrounding spaces
        // never reach the database.
        String name = tractorNameEdit.getText().toString().trim();
        String countryCode = countryCodeEdit.getText().toString().trim();
        String deviceNumber = teleDeviceNumberEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            showError(tractorNameEdit, R.string.field_cannot_be_empty_label);
        } else if (AppUtils.isCountryCodeWrong(countryCode)) {
            showError(countryCodeEdit, R.string.country_code_invalid);
        } else if (deviceNumber.length() < 7 || deviceNumber.length() > 15 || !AppUtils.isStringNumeric(deviceNumber)) {
            showError(teleDeviceNumberEdit, R.string.phone_no_length_not_valid_label);
        } else if (deviceNumber.equals(name)) {
            showError(tractorNameEdit, R.string.numbers_equal_error);
        } else if (deviceNumber.equals(AppUtils.getDealerNumberOnly(this)) && countryCode.equals(AppUtils.getDealerCountryCode(this))) {
            showError(teleDeviceNumberEdit, R.string.toast_number_already_use_of_dealer);
        } else if (isDuplicate(name, countryCode + deviceNumber)) {
            Logger.logInfo(TAG, "in saveClicked. duplicate name or number");
        } else {
            Machine tractor = new Machine();
            tractor.setMachineName(name);
            tractor.setCountryCode(countryCode);
            tractor.setTeleDeviceNo(deviceNumber);
            // Stores the key that the label-to-key map gives for the 10-minute label, not the
            // label text itself.
            tractor.setBeaconInterval(SettingsCache.getBeaconIntervalLabelToKey(this).get(SettingsCache.getBeaconInterval10MinLabel(this)));
            tractor.setAutoUpdateInterval("AUTO_UPDATE_OFF");
            // A result of zero or less keeps the screen open.
            if (TractorDao.getInstance(this).insertTractor(tractor) > 0) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Stops at the first stored tractor that matches by exact name or by code plus number; for
     * example, "+91" and "9876543210" are compared against "+919876543210". A name match on that
     * tractor is reported before a number match. A null list means there are no tractors and so no
     * duplicate.
     */
    private boolean isDuplicate(String name, String codePlusNumber) {
        ArrayList<MachineInfo> tractors = TractorDao.getInstance(this).getAllTractors();
        if (tractors != null) {
            for (MachineInfo tractor : tractors) {
                if (tractor.getMachineName().equals(name)) {
                    showError(tractorNameEdit, R.string.toast_serial_number_duplicate);
                    return true;
                }
                if ((tractor.getCountryCode() + tractor.getTeleDeviceNo()).equals(codePlusNumber)) {
                    showError(teleDeviceNumberEdit, R.string.toast_tele_device_number_duplicate);
                    return true;
                }
            }
        }
        return false;
    }

    private void showError(EditText field, int messageId) {
        field.setError(getString(messageId));
        field.requestFocus();
    }
}
