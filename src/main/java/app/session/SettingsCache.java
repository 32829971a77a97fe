/*
 * Holds app-wide session state in static fields: option maps for auto-update intervals, beacon
 * intervals and languages, a timer registry keyed by integer id, and machine and location
 * references shared between screens. The option maps are built lazily from string resources on the
 * first call that passes a context and are then reused. The interval maps are never rebuilt, so
 * their labels keep the text resolved on that first call. The label-to-key maps are the reverse of
 * the key-to-label maps and turn a chosen label back into a key whose number comes from the
 * matching values map. The class is also a BroadcastReceiver, and its singleton from getInstance
 * carries position, count and active.
 */
package app.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import app.alert.model.MachineInfo;
import app.alert.model.MachineLocation;
import app.util2.Logger;

import com.wellatec.jdtelelinkmobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Timer;

public class SettingsCache extends BroadcastReceiver {
	
	public static final String TAG = SettingsCache.class.getSimpleName();

	public static SettingsCache instance;

	/**
	 * The three beacon maps share the same keys: key to minutes, key to label, and label back to
	 * key.
	 */
	public static LinkedHashMap<String, String> beaconIntervalMinutes;
	public static LinkedHashMap<String, String> beaconIntervalLabels;
	public static LinkedHashMap<String, String> beaconIntervalLabelToKey;

	/**
	 * Same three-way layout as the beacon maps, for auto-update intervals.
	 */
	public static LinkedHashMap<String, String> autoUpdateValues;
	public static LinkedHashMap<String, String> autoUpdateLabels;
	public static LinkedHashMap<String, String> autoUpdateLabelToKey;

	public static boolean isDirty;

	public static boolean isRunning;
	public static boolean traceButtonEnabled;
	public static boolean trackButtonEnabled;
	public static boolean monitorUpdateButtonEnabled;

	public static MachineInfo currentTractor;
	public static MachineInfo nextTractor;
	public static MachineInfo lastTractor;
	public static MachineInfo previousTractor;
	public static MachineInfo pendingTractor;
	public static MachineInfo selectedTractor;
	public static MachineInfo exportTractor;
	public static MachineInfo deleteTractor;
	public static MachineInfo copyTractor;
	public static MachineInfo backupTractor;
	public static int pendingCount;

	/**
	 * Created eagerly, unlike the option maps, so getTimers and putTimer never meet a null map.
	 */
	public static LinkedHashMap<Integer, Timer> timers = new LinkedHashMap<Integer, Timer>();
	/**
	 * Uses the same integer ids as timers.
	 */
	public static LinkedHashMap<Integer, Integer> timerIntervals = new LinkedHashMap<Integer, Integer>();

	public static ArrayList<String> q10RepliedDevices;
	public static ArrayList<String> q3RepliedDevices;

	public static HashMap<String, MachineLocation> q10LocationsByDevice;
	public static HashMap<Integer, MachineLocation > fleetTrackSavedLocationsById;

	public static HashMap<String, ArrayList<MachineLocation>> q3LocationsByDevice;
	public static SparseArray<ArrayList<MachineLocation>> fleetTraceSavedLocationsById;
	public static HashMap<Integer, ArrayList<MachineLocation>> fleetTraceLocationsById;
	public static HashMap<Integer, MachineLocation> fleetTrackLocationsById;


	/**
	 * Maps a localized language name to its code.
	 */
	public static LinkedHashMap<String, String> languageCodes;
	/**
	 * Holds the keys of languageCodes, in the same order.
	 */
	public static ArrayList <String> languageNames;


	/**
	 * Creates the instance on the first call; later calls return the same object.
	 */
	public static SettingsCache getInstance() {
		if (instance == null) {
			instance = new SettingsCache();
		}
		return instance;
	}
	
	

	public static ArrayList<String> getLanguageNames(Context context){
		// Rebuilt when null or empty, so a list emptied elsewhere is refilled on the next call.
		if(languageNames==null || languageNames.size() == 0){
			languageNames = new ArrayList<String> ();
			HashMap<String,String> languageCodes = getLanguageCodes(context);
			// Iterates a LinkedHashMap, so names come out in insertion order: English, French,
			// Portuguese.
			Iterator<String> langIterator = languageCodes.keySet().iterator();
			while(langIterator.hasNext()){
				String keyLang  = langIterator.next();
				Logger.logInfoWithFile(TAG, "in getArrayListFromLangHashMap. keyLang: "+keyLang );
				languageNames.add(keyLang);
			}
		}
		return languageNames;
	}
	public static LinkedHashMap<String, String>  getAutoUpdateLabels(Context context) {
		// Built only once; later contexts are ignored, so labels stay in the language resolved on
		// the first call. Insertion order is the display order.
		if (autoUpdateLabels == null) { 
			autoUpdateLabels = new LinkedHashMap<String, String>();
			autoUpdateLabels.put("AUTO_UPDATE_OFF", getAutoUpdateOffLabel(context));
			autoUpdateLabels.put("AUTO_UPDATE_6_MIN", context.getString(R.string.auto_update_6mins));
			autoUpdateLabels.put("AUTO_UPDATE_12_MIN", context.getString(R.string.auto_update_12mins));
			autoUpdateLabels.put("AUTO_UPDATE_18_MIN", context.getString(R.string.auto_update_18mins));
			autoUpdateLabels.put("AUTO_UPDATE_24_MIN", context.getString(R.string.auto_update_24mins));
			autoUpdateLabels.put("AUTO_UPDATE_30MIN", context.getString(R.string.auto_update_30mins));
		}
		return autoUpdateLabels;
	}

	public static LinkedHashMap<String, String> getAutoUpdateLabelToKey(Context context) {
		// Reverses getAutoUpdateLabels. If two resource strings were equal, the later put would
		// overwrite the earlier key, so labels must be distinct for the round trip.
		if (autoUpdateLabelToKey == null) {
			autoUpdateLabelToKey = new LinkedHashMap<String, String>();
			autoUpdateLabelToKey.put(getAutoUpdateOffLabel(context), "AUTO_UPDATE_OFF");
			autoUpdateLabelToKey.put(context.getString(R.string.auto_update_6mins), "AUTO_UPDATE_6_MIN");
			autoUpdateLabelToKey.put(context.getString(R.string.auto_update_12mins), "AUTO_UPDATE_12_MIN");
			autoUpdateLabelToKey.put(context.getString(R.string.auto_update_18mins), "AUTO_UPDATE_18_MIN");
			autoUpdateLabelToKey.put(context.getString(R.string.auto_update_24mins), "AUTO_UPDATE_24_MIN");
			autoUpdateLabelToKey.put(context.getString(R.string.auto_update_30mins), "AUTO_UPDATE_30MIN");
		}
		return autoUpdateLabelToKey;
	}

	public static LinkedHashMap<String, String> getAutoUpdateValues(Context context) {
		// The context is not used. For example, "AUTO_UPDATE_12_MIN" gives "12" and
		// "AUTO_UPDATE_OFF" gives "0".
		if (autoUpdateValues == null){
			autoUpdateValues = new LinkedHashMap<String, String>();
			autoUpdateValues.put("AUTO_UPDATE_OFF", "0");
			autoUpdateValues.put("AUTO_UPDATE_6_MIN", "6");
			autoUpdateValues.put("AUTO_UPDATE_12_MIN", "12");
			autoUpdateValues.put("AUTO_UPDATE_18_MIN", "18");
			autoUpdateValues.put("AUTO_UPDATE_24_MIN", "24");
			autoUpdateValues.put("AUTO_UPDATE_30MIN", "30");
		}
		return autoUpdateValues;
	}

	/**
	 * Both auto-update label maps use this helper, so the off label is the same string as a value
	 * in one map and as a key in the other.
	 */
	public static String getAutoUpdateOffLabel(Context context) {
		return context.getString(R.string.auto_update_off);
	}

	public static LinkedHashMap<String, String> getBeaconIntervalMinutes(Context context) {
		// Hour options are stored in minutes, for example "BEACON_INTERVAL_2_HOUR" gives "120".
		if (beaconIntervalMinutes == null) {
			beaconIntervalMinutes = new LinkedHashMap<String, String>();
			beaconIntervalMinutes.put("BEACON_INTERVAL_NO_BEACON", "0");
			beaconIntervalMinutes.put("BEACON_INTERVAL_10_MIN", "10");
			beaconIntervalMinutes.put("BEACON_INTERVAL_20_MIN", "20");
			beaconIntervalMinutes.put("BEACON_INTERVAL_30_MIN", "30");
			beaconIntervalMinutes.put("BEACON_INTERVAL_1_HOUR", "60");
			beaconIntervalMinutes.put("BEACON_INTERVAL_2_HOUR", "120");
			beaconIntervalMinutes.put("BEACON_INTERVAL_3_HOUR", "180");
			beaconIntervalMinutes.put("BEACON_INTERVAL_4_HOUR", "240");
			beaconIntervalMinutes.put("BEACON_INTERVAL_5_HOUR", "300");
			beaconIntervalMinutes.put("BEACON_INTERVAL_6_HOUR", "360");
			beaconIntervalMinutes.put("BEACON_INTERVAL_TRANSPORT_MODE", "9999");
		}
		return beaconIntervalMinutes;
	}

	/**
	 * Declared as HashMap but built as a LinkedHashMap, so iteration keeps the insertion order.
	 */
	public static HashMap<String, String> getBeaconIntervalLabels(Context context) {
		if (beaconIntervalLabels == null) {
			beaconIntervalLabels = new LinkedHashMap<String, String>();
			beaconIntervalLabels.put("BEACON_INTERVAL_NO_BEACON", context.getString(R.string.beacon_interval_no_beacon));
			beaconIntervalLabels.put("BEACON_INTERVAL_10_MIN", getBeaconInterval10MinLabel(context));
			beaconIntervalLabels.put("BEACON_INTERVAL_20_MIN", context.getString(R.string.beacon_interval_20mins));
			beaconIntervalLabels.put("BEACON_INTERVAL_30_MIN", context.getString(R.string.beacon_interval_30mins));
			beaconIntervalLabels.put("BEACON_INTERVAL_1_HOUR", context.getString(R.string.beacon_interval_1_hour));
			beaconIntervalLabels.put("BEACON_INTERVAL_2_HOUR", context.getString(R.string.beacon_interval_2_hour));
			beaconIntervalLabels.put("BEACON_INTERVAL_3_HOUR", context.getString(R.string.beacon_interval_3_hour));
			beaconIntervalLabels.put("BEACON_INTERVAL_4_HOUR", context.getString(R.string.beacon_interval_4_hour));
			beaconIntervalLabels.put("BEACON_INTERVAL_5_HOUR", context.getString(R.string.beacon_interval_5_hour));
			beaconIntervalLabels.put("BEACON_INTERVAL_6_HOUR", context.getString(R.string.beacon_interval_6_hour));
			beaconIntervalLabels.put("BEACON_INTERVAL_TRANSPORT_MODE", context.getString(R.string.beacon_interval_Transport_Mode));
		}
		return beaconIntervalLabels;
	}

	public static LinkedHashMap<String, String> getBeaconIntervalLabelToKey(Context context) {
		// Reverses getBeaconIntervalLabels; the 10-minute label comes from the same helper in both
		// maps so lookups match.
		if (beaconIntervalLabelToKey == null) {
			beaconIntervalLabelToKey = new LinkedHashMap<String, String>();
			beaconIntervalLabelToKey.put(context.getString(R.string.beacon_interval_no_beacon), "BEACON_INTERVAL_NO_BEACON");
			beaconIntervalLabelToKey.put(getBeaconInterval10MinLabel(context), "BEACON_INTERVAL_10_MIN");
			beaconIntervalLabelToKey.put(context.getString(R.string.beacon_interval_20mins), "BEACON_INTERVAL_20_MIN");
			beaconIntervalLabelToKey.put(context.getString(R.string.beacon_interval_30mins), "BEACON_INTERVAL_30_MIN");
			beaconIntervalLabelToKey.put(context.getString(R.string.beacon_interval_1_hour), "BEACON_INTERVAL_1_HOUR");
			beaconIntervalLabelToKey.put(context.getString(R.string.beacon_interval_2_hour), "BEACON_INTERVAL_2_HOUR");
			beaconIntervalLabelToKey.put(context.getString(R.string.beacon_interval_3_hour), "BEACON_INTERVAL_3_HOUR");
			beaconIntervalLabelToKey.put(context.getString(R.string.beacon_interval_4_hour), "BEACON_INTERVAL_4_HOUR");
			beaconIntervalLabelToKey.put(context.getString(R.string.beacon_interval_5_hour), "BEACON_INTERVAL_5_HOUR");
			beaconIntervalLabelToKey.put(context.getString(R.string.beacon_interval_6_hour), "BEACON_INTERVAL_6_HOUR");
			beaconIntervalLabelToKey.put(context.getString(R.string.beacon_interval_Transport_Mode), "BEACON_INTERVAL_TRANSPORT_MODE");
		}
		return beaconIntervalLabelToKey;
	}

	public static String getBeaconInterval10MinLabel(Context context) {
		return context.getString(R.string.beacon_interval_10mins);
	}

	public static HashMap<String, String> getLanguageCodes(Context context){
		// Unlike the interval maps, this is rebuilt whenever it is empty as well as when it is
		// null.
		if(languageCodes ==null || languageCodes.size() == 0){
			languageCodes = new LinkedHashMap<String, String>();
			languageCodes.put(context.getResources().getString(R.string.english_lang), "en");
			languageCodes.put(context.getResources().getString(R.string.french_lang), "fr");
			languageCodes.put(context.getResources().getString(R.string.portuguese_lang), "pt");
		}
		return languageCodes;
	}
	/**
	 * Returns the live shared map, so changes made by callers affect every user.
	 */
	public static LinkedHashMap<Integer, Timer> getTimers() {
		return timers;
	}

	/**
	 * A timer already stored under the same id is replaced in the map; this method does not cancel
	 * it.
	 */
	public static void putTimer(Integer id, Timer timer) {
		timers.put(id, timer);
	}

	public static void putTimerInterval(Integer id, Integer interval) {
		SettingsCache.timerIntervals.put(id, interval);
	}

	public int getPosition() {
		return position;
	}

	public int getCount() {
		return count;
	}

	public boolean isActive() {
		return active;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * Instance state, meaningful only on the shared object returned by getInstance.
	 */
	public int position;
	public int count;
	public boolean active;

	/**
	 * Ignores both the context and the intent; receiving a broadcast changes no state.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

	}

	public void onIntervalChanged(int alertType){
	}




}
