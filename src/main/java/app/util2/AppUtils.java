/*
 * Static helpers for a machine-monitoring app, mostly thin readers and writers over the default
 * SharedPreferences, where each getter/setter pair shares one string key. A few values (the
 * message and usage forwarding numbers and end dates) are also held in static Constants fields
 * that act as a process-wide cache, so setters update both the field and the preference and
 * getters load the field lazily. Usage events are batched per machine into a preference string and
 * sent through SmsHelper, either when a batch would grow past 160 characters or when
 * sendAllUsageDataAfterAlarm flushes every machine. Update support checks a URL with a HEAD
 * request, parses the JSON reply into an AlertPair and hands the file download to DownloadManager.
 * Deleting a machine goes through handleMachineDelete, which clears the current selection and then
 * runs the notification/badge recount and the database cleanup on two separate threads.
 */
package app.util2;

import androidx.preference.PreferenceManager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import app.alert.model.AlertPair;
import app.alert.model.Machine;
import app.alert.model.MachineInfo;
import app.alerts.store.AcreageReportSqlDao;
import app.alerts.store.AlertStore;
import app.alerts.store.EngineUtiReportDao;
import app.alerts.store.TractorDao;
import app.alerts.store.TractorLocationDao;
import app.alerts.store.WorkReportStore;
import app.session.SettingsCache;
import app.sms2.SmsHelper;

import com.wellatec.jdtelelinkmobile.R;
import com.wellatec.jdtelelinkmobile.activity.AlertActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the class keeps no state besides TAG; shared state lives in
 * preferences, in Constants fields and in SettingsCache.
 */
public class AppUtils {

    public static final String TAG = AppUtils.class.getSimpleName();


    /**
     * Encodes a vehicle type as the int stored in preferences: null gives -1, Tractor 1, Combine
     * 2, and any other enum value 0. Paired with getMachineTypeFromInt, only 1 and 2 survive the
     * round trip, because -1 and 0 both read back as null.
     */
    public static int getMachineTypeInt(Constants.VehicleType vehicleType){
        if(vehicleType == null){
            return -1;
        }else if(vehicleType == Constants.VehicleType.Tractor){
            Logger.logInfo(TAG, "in getMachineTypeInt. returning 1");
            return 1;
        }else if(vehicleType == Constants.VehicleType.Combine){
            Logger.logInfo(TAG, "in getMachineTypeInt. returning 2");
            return 2;
        }else{
            return 0;
        }
    }

    /**
     * Inverse of getMachineTypeInt for the two known codes only; every other int, including the -1
     * default used when nothing is stored, maps to null.
     */
    public static Constants.VehicleType getMachineTypeFromInt(int machineType){
        if(machineType == 1){
            Logger.logInfo(TAG, "in getMachineIntType. returning Tractor type");
            return Constants.VehicleType.Tractor;
        }else if(machineType == 2){
            Logger.logInfo(TAG, "in getMachineIntType. returning Combine type");
            return Constants.VehicleType.Combine;
        }else{
            return null;
        }
    }

    /**
     * Passing null stores -1, which handleMachineDelete relies on to clear the selection so that
     * getGlobalSelectedMachineType returns null afterwards.
     */
    public static void setGlobalSelectedMachineType(Context context, Constants.VehicleType vehicleType){

        Logger.logInfoWithFile(TAG, "in setGlobalSelectedMachineType. machineType: " + vehicleType);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("KEY_GLOBAL_SELECTED_MACHINE_TYPE", getMachineTypeInt(vehicleType));
        editor.apply();
    }

    /**
     * Returns null when the key was never written, because the -1 default falls through
     * getMachineTypeFromInt.
     */
    public static Constants.VehicleType getGlobalSelectedMachineType(Context context){

        SharedPreferences pSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        int machineType = pSharedPref.getInt("KEY_GLOBAL_SELECTED_MACHINE_TYPE", -1);
        Logger.logInfo(TAG, "in getGlobalSelectedMachineTypeFromPrefs. machineTypeInt: " + machineType);
        return getMachineTypeFromInt(machineType);
    }


    /**
     * handleMachineDelete writes -1 here to mean no machine is selected, matching the -1 default
     * returned by getGlobalSelectedMachineId.
     */
    public static void setGlobalSelectedMachineId(Context context, int machineId){

        Logger.logInfoWithFile(TAG, "in setGlobalSelectedMachineId. machineId: " + machineId);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("KEY_GLOBAL_SELECTED_MACHINE_ID", machineId);
        editor.apply();
    }


    /**
     * The local is named machineType but holds the stored machine id; -1 means none is selected.
     */
    public static int getGlobalSelectedMachineId(Context context){

        SharedPreferences pSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        int machineType = pSharedPref.getInt("KEY_GLOBAL_SELECTED_MACHINE_ID", -1);
        Logger.logInfoWithFile(TAG, "in getGlobalSelectedMachineIdFromPrefs. machineId: " + machineType);
        return machineType;
    }


    /**
     * Linear search that returns the first entry whose id matches, or null. A null list or a
     * negative id, such as the -1 no-selection value, skips the search entirely and also returns
     * null.
     */
    public static MachineInfo findMachineById(ArrayList<MachineInfo> machineInfos, int machineId){

        MachineInfo machineInfo = null;
        if(machineInfos != null && machineId > -1){

            for(MachineInfo mInfo: machineInfos){

                if(machineId == mInfo.getMachineId()){
                    machineInfo = mInfo;
                    break;
                }
            }
        }
        return machineInfo;
    }


    /**
     * Appends one usage event to the per-machine batch stored under KEY_USAGE_MSG_CONTENT followed
     * by countryNo_machineNo. Each event is the caller's activity text followed by the current
     * time and a comma, and a new batch starts with a "date:key," header. Any exception, including
     * one from SmsHelper, is printed and swallowed, so callers never see a failure.
     */
    public static void appendUsageString(Context context, String countryNo_machineNo, String usageActivityTypeStr){
        try{
            Logger.logInfoWithFile(TAG, "in appendUsageStringInSharedPrefs");
            String dateStr = DateUtils.getTodayShortDate();
            String timeStr = DateUtils.getCurrentTime();
            // The time is appended directly to the activity text with no separator, so the
            // activity string has to end with its own delimiter if one is needed.
            usageActivityTypeStr += timeStr+",";
            String usageOldStr = getUsageMsgContent(context, countryNo_machineNo);
            // No stored batch, or an empty one left behind by a flush, starts a fresh batch with
            // today's short date and the machine key as its header.
            if(TextUtils.isEmpty(usageOldStr)){
                String newStr = dateStr+":"+countryNo_machineNo+","+usageActivityTypeStr;
                setUsageMsgContent(context, countryNo_machineNo, newStr);
            }else{
                // Example: a 150-character batch plus a 15-character event gives 165, which
                // exceeds 160, so the existing batch is sent unchanged and the new event starts a
                // fresh batch; 145 + 15 = 160 is still appended.
                if((usageOldStr.length() + usageActivityTypeStr.length()) > 160){
                    // The send-and-restart path only runs while usage forwarding is enabled;
                    // otherwise this branch calls neither SmsHelper nor setUsageMsgContent.
                    if(getIsUsageForwardEnabled(context)){
                        SmsHelper.sendUsageAlert(context, null, usageOldStr, null, null);
                        String newStrDateTime = dateStr+":"+countryNo_machineNo+","+usageActivityTypeStr;
                        setUsageMsgContent(context, countryNo_machineNo, newStrDateTime);
                    }
                }else{
                    usageOldStr += usageActivityTypeStr;
                    setUsageMsgContent(context, countryNo_machineNo, usageOldStr);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * An empty usageStr is how a flushed batch is marked; apply makes the value visible to later
     * reads at once while the disk write happens asynchronously.
     */
    public static void setUsageMsgContent(Context context, String countryNo_machineNo, String usageStr){
        try{
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("KEY_USAGE_MSG_CONTENT"+countryNo_machineNo, usageStr);
            editor.apply();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when nothing is stored or the read fails, which appendUsageString and
     * sendAllUsageDataAfterAlarm both treat as no pending batch.
     */
    public static String getUsageMsgContent(Context context, String countryNo_machineNo){
        String usage = "";
        try{
            SharedPreferences pSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            usage = pSharedPref.getString("KEY_USAGE_MSG_CONTENT"+countryNo_machineNo, "");
        }catch(Exception e){
            e.printStackTrace();
        }
        return usage;
    }


    /**
     * Flushes the pending usage batch of every machine that TractorDao returns. The preference key
     * is rebuilt as country code plus tele device number, so it only finds batches whose
     * appendUsageString callers used the same concatenation.
     */
    public static void sendAllUsageDataAfterAlarm(Context context){
        try{
            Logger.logInfoWithFile(TAG, "in sendAllUsageDataAfterAlarm");
            ArrayList<MachineInfo> machineInfos = TractorDao.getInstance(context).getAllTractors();
            if(machineInfos != null){
                Iterator itr = machineInfos.iterator();
                while(itr.hasNext()) {
                    MachineInfo machineInfo = (MachineInfo)itr.next();

                    Logger.logInfoWithFile(TAG, "in sendAllUsageDataAfterAlarm");
                    String usageStrFromPrefs = AppUtils.getUsageMsgContent(context,
                            machineInfo.getCountryCode() + machineInfo.getTeleDeviceNo());
                    if(!TextUtils.isEmpty(usageStrFromPrefs)){
                        Logger.logInfoWithFile(TAG, "in sendAllUsageDataAfterAlarm. sending "
                                + usageStrFromPrefs + " for " +machineInfo.getMachineName());
                        // With forwarding disabled the batch stays in preferences and is picked up
                        // again by the next alarm or by appendUsageString.
                        if(AppUtils.getIsUsageForwardEnabled(context)) {
                            // The batch is sent before it is cleared; an exception from
                            // sendUsageAlert jumps to the outer catch, so this batch and the
                            // machines after it are left untouched for this run.
                            SmsHelper.sendUsageAlert(context, null, usageStrFromPrefs, null, null);
                            //once sent clear the usageStr pref
                            AppUtils.setUsageMsgContent(context,
                                    machineInfo.getCountryCode() + machineInfo.getTeleDeviceNo(), "");
                        }
                    }else{
                        Logger.logInfoWithFile(TAG, "in sendAllUsageDataAfterAlarm. usageStrFromPrefs empty for "
                                + machineInfo.getMachineName());
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Builds 90 dates, newest first: index 0 is DateUtils.getTodayDate(), index 1 the day before,
     * and index 89 the day 89 days before today, each step derived from the previous entry through
     * DateUtils.getPreviousDay.
     */
    public static String[] getUsageDates(){
        String[] uDates = new String[90];
        String curDate = DateUtils.getTodayDate();
        uDates[0] = curDate;
        for(int i=1; i<uDates.length; i++){
            curDate = DateUtils.getPreviousDay(curDate);
            uDates[i] = curDate;
        }
        return uDates;
    }

    /**
     * Maps update metadata onto AlertPair fields: updateVersionName goes into machineKey,
     * updateVersionCode into alertCount and updateVersionInfo into countryName. A null object
     * returns null, but a missing or mistyped key throws only after the pair was created, so the
     * caller then gets a partly filled AlertPair rather than null.
     */
    public static AlertPair parseUpdateInfo(JSONObject jsonObject){

        AlertPair alertPair = null;

        if(jsonObject!=null) {
            try {
                alertPair = new AlertPair();
                alertPair.setMachineKey(jsonObject.getString("updateVersionName"));
                alertPair.setAlertCount(jsonObject.getInt("updateVersionCode"));
                alertPair.setCountryName(jsonObject.getString("updateVersionInfo"));

                Logger.logDebug(TAG, "updateVersionName:" + jsonObject.getString("updateVersionName") +
                        " updateVersionCode:" + jsonObject.getInt("updateVersionCode"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return alertPair;
    }

    /**
     * A HEAD request decides whether the resource exists: only an HTTP 200 reply leads to reading
     * the body, and any other status, including a redirect since openHeadConnection turns redirect
     * following off, returns null. The body itself is then fetched through url.openStream().
     */
    public static JSONObject getJsonFromUrl(String urlString) throws IOException, JSONException {

        Logger.logDebug(TAG, "urlString:"+urlString);
        HttpURLConnection urlConnection = AppUtils.openHeadConnection(urlString);
        URL url = new URL(urlString);
        Logger.logInfoWithFile(TAG, "in getJSONObjectFromURL, urlConnection.getResponseCode():"
                + urlConnection.getResponseCode());
        if(urlConnection != null && urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
            Logger.logInfoWithFile(TAG, "in getJSONObjectFromURL, URL exist");
            // This first stream is read only to log the first line of the response; the JSON is
            // parsed from the second stream opened below.
            String ch = new Scanner(url.openStream(),  "UTF-8").useDelimiter("\\n").next();
            Logger.logInfoWithFile(TAG,"out:"+ch);
            StringBuilder sb = new StringBuilder();
            String line;
            BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
            // Lines are rejoined with newlines so the whole body is parsed as one JSON object; a
            // body that is not a JSON object makes the constructor throw JSONException to the
            // caller.
            while ((line = br.readLine()) != null) {
                sb.append(line+"\n");
            }
            br.close();
            Logger.logInfoWithFile(TAG, "file String:" +sb.toString());
            return new JSONObject(sb.toString());

        }else{
            Logger.logInfoWithFile(TAG, "in getJSONObjectFromURL, URL not exist");
            return null;
        }
    }

    /**
     * Creates a HEAD connection without connecting it; the request is sent when the caller asks
     * for the response code. setFollowRedirects is a static HttpURLConnection setting, so turning
     * it off affects every connection the process opens afterwards. A malformed URL or an I/O
     * failure returns null.
     */
    public static HttpURLConnection openHeadConnection(String url) {
        Logger.logInfoWithFile(TAG, "in getHttpURLConnection, urlStr:"+url);
        HttpURLConnection c = null;
        try {
            HttpURLConnection.setFollowRedirects(false);
            c = (HttpURLConnection)new URL(url).openConnection();
            c.setRequestMethod("HEAD");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Copies the database file e_t_db byte for byte to the root of external storage under the same
     * name, overwriting any earlier copy. Nothing is copied when external storage is not writable
     * or the database file does not exist; failures are logged and both channels are closed in the
     * finally block.
     */
    public static void copyDbFile(Context context){
        Logger.logInfoWithFile(TAG, "in copyDbFile");
        FileChannel src = null;
        FileChannel dst = null;
        try {
            File sd = Environment.getExternalStorageDirectory();

            if (sd.canWrite()) {
                String currentDBPath, backupDBPath;

                // From API 17 the database path is built from ApplicationInfo.dataDir; older
                // releases build it from the package name.
                if (Build.VERSION.SDK_INT >= 17)
                {
                    Logger.logInfoWithFile(TAG, "in copyDbFile. in SDK_INT >= 17");
                    currentDBPath = context.getApplicationInfo().dataDir + "/databases/e_t_db";
                } else
                {
                    Logger.logInfoWithFile(TAG, "in copyDbFile. else SDK_INT >= 17");
                    currentDBPath = "/data/" + context.getPackageName() + "/databases/e_t_db";
                }
                backupDBPath  = "e_t_db";
                File currentDB = new File(currentDBPath);
                File backupDB = new File(sd, backupDBPath);

                if (currentDB.exists()) {
                    src = new FileInputStream(currentDB).
                            getChannel();
                    dst = new FileOutputStream(backupDB).
                            getChannel();
                    // transferFrom copies from position 0 for src.size() bytes, that is, the whole
                    // file as it is at this moment.
                    dst.transferFrom(src, 0, src.size());
                    Logger.logInfoWithFile(TAG, "in copyDbFile. transferFrom complete from " + currentDBPath + " to " + backupDB.getPath());
                }else{
                    Logger.logWarning(TAG, "in copyDbFile. currentDB.exists() not @ " + currentDBPath);
                }
            }else{
                Logger.logWarning(TAG, "in copyDbFile. sd.canWrite() not available");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfoWithFile(TAG, "in copyDbFile. Got exception:" + e.getMessage());
        }finally{
            try{
                if(src != null){
                    src.close();
                }
                if(dst != null){
                    dst.close();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts an asynchronous download of fileName from the update server into the public Downloads
     * folder and returns the target File at once; the file usually does not exist yet, because
     * DownloadManager writes it later. The download title ends with alertPair.getMachineKey(),
     * which parseUpdateInfo fills with the version name; a null alertPair throws, is caught, and
     * the File is still returned with no download queued.
     */
    public static File downloadUpdateFile(Context context, String fileName, AlertPair alertPair){

        File file = null;
        try{

            // The same path is used to delete any earlier file of that name and, through the file
            // URI, as the DownloadManager destination.
            String path = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS) + "/";
            String updatePlusPath = path + fileName;

            //Delete update file if exists
            Uri uri = Uri.parse("file://" + updatePlusPath);
            file = new File(updatePlusPath);
            if(file.exists()){
                file.delete();
            }
            Logger.logInfo(TAG, "file path:" + file.getPath() + " fileName:" + fileName);
            //set downloadmanager
            DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse(getUpdateServer(context, "https://www.updates.example/assets/app") + "/" + fileName));
            request.setTitle("Update "+context.getString(R.string.apkInitialName)+alertPair.getMachineKey());
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationUri(uri);

            // get download service and enqueue file
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // enqueue only queues the request; DownloadManager performs the transfer and posts a
            // notification once it completes.
            manager.enqueue(request);

        }catch(Exception e){
            e.printStackTrace();
        }
        return file;
    }


    /**
     * The parameter named simNo carries the enabled flag; appendUsageString and
     * sendAllUsageDataAfterAlarm only send usage SMS while it is true.
     */
    public static void setIsUsageForwardingEnabled(Context context, boolean simNo){
        Logger.logInfoWithFile(TAG, "in setIsUsageForwardingEnabled. simNo: " + simNo);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("KEY_IS_USAGE_FORWARDING_ENABLED", simNo);
        editor.apply();
    }

    /**
     * Defaults to false, so usage forwarding stays off until setIsUsageForwardingEnabled has
     * stored true.
     */
    public static boolean getIsUsageForwardEnabled(Context context){

        SharedPreferences pSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isUsageForwardEnabled = pSharedPref.getBoolean("KEY_IS_USAGE_FORWARDING_ENABLED",
                false);
        Logger.logInfoWithFile(TAG, "in getIsUsageForwardEnabled. isEnabled: " + isUsageForwardEnabled);
        return isUsageForwardEnabled;
    }

    /**
     * Same pattern as the usage flag, under KEY_IS_MSG_FORWARDING_ENABLED; the boolean parameter
     * is again named simNo.
     */
    public static void setIsMsgForwardingEnabled(Context context, boolean simNo){
        Logger.logInfoWithFile(TAG, "in setIsMsgForwardingEnabled. simNo: " + simNo);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("KEY_IS_MSG_FORWARDING_ENABLED", simNo);
        editor.apply();
    }

    public static boolean getIsMsgForwardEnabled(Context context){

        SharedPreferences pSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isMsgForwardEnabled = pSharedPref.getBoolean("KEY_IS_MSG_FORWARDING_ENABLED",
                false);
        Logger.logInfoWithFile(TAG, "in getIsMsgForwardEnabled. isEnabled: " + isMsgForwardEnabled);
        return isMsgForwardEnabled;
    }

    /**
     * Writes the value both to Constants.CONFIG_VALUE_F, which getMsgForwardingEndDate serves
     * from, and to preferences so that it survives a process restart.
     */
    public static void setMsgForwardingEndDate(Context context, String endDate){
        Constants.CONFIG_VALUE_F = endDate;
        Logger.logInfoWithFile(TAG, "in setMsgForwardingEndDateInPrefs. endDate: " + endDate);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("KEY_MSG_FORWARDING_END_DATE", endDate);
        editor.apply();
    }

    /**
     * Lazy cache: preferences are read only while Constants.CONFIG_VALUE_F is null. If no end date
     * was ever stored the field stays null, so every call goes back to preferences and returns
     * null.
     */
    public static String getMsgForwardingEndDate(Context context){
        if(Constants.CONFIG_VALUE_F == null){
            Constants.CONFIG_VALUE_F = getMsgForwardingEndDateFromPrefs(context);
        }
        Logger.logInfoWithFile(TAG, "in getMsgForwardingEndDate. returning: " + Constants.CONFIG_VALUE_F);
        return Constants.CONFIG_VALUE_F;
    }

    public static String getMsgForwardingEndDateFromPrefs(Context context){
        SharedPreferences pSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String endDate = pSharedPref.getString("KEY_MSG_FORWARDING_END_DATE", null);
        Logger.logInfoWithFile(TAG, "in getMsgForwardingEndDateFromPrefs. endDate: " + endDate);
        return endDate;
    }

    /**
     * Same dual write as setMsgForwardingEndDate, with Constants.CHECKSUM_SUFFIX as the cached
     * copy and KEY_USAGE_FORWARDING_SIM_END_DATE as the key.
     */
    public static void setUsageForwardingEndDate(Context context, String endDate){
        Constants.CHECKSUM_SUFFIX = endDate;
        Logger.logInfoWithFile(TAG, "in setUsageForwardingNoFromPrefs. endDate: " + endDate);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("KEY_USAGE_FORWARDING_SIM_END_DATE", endDate);
        editor.apply();
    }

    /**
     * Reads preferences only while the cached field is null, and returns null when no end date was
     * stored.
     */
    public static String getUsageForwardingEndDate(Context context){
        if(Constants.CHECKSUM_SUFFIX == null){
            Constants.CHECKSUM_SUFFIX = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("KEY_USAGE_FORWARDING_SIM_END_DATE", null);
        }
        Logger.logInfoWithFile(TAG, "in getUsageForwardingEndDate. returning: " + Constants.CHECKSUM_SUFFIX);
        return Constants.CHECKSUM_SUFFIX;
    }

    /**
     * Keeps Constants.CHECKSUM_MODULUS and the KEY_USAGE_FORWARDING_SIM_NO preference in step.
     */
    public static void setUsageForwardingNo(Context context, String simNo){
        Constants.CHECKSUM_MODULUS = simNo;
        Logger.logInfoWithFile(TAG, "in setUsageForwardingNoFromPrefs. simNo: " + simNo);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("KEY_USAGE_FORWARDING_SIM_NO", simNo);
        editor.apply();
    }

    /**
     * When it reloads from preferences, a missing or empty stored number is replaced by a built-in
     * default number, and that default is then kept in Constants.CHECKSUM_MODULUS for later calls.
     */
    public static String getUsageForwardingNo(Context context){
        if(Constants.CHECKSUM_MODULUS == null || !TextUtils.isEmpty(Constants.CHECKSUM_MODULUS)){
            Constants.CHECKSUM_MODULUS = getUsageForwardingNoFromPrefs(context);
            if(Constants.CHECKSUM_MODULUS == null || TextUtils.isEmpty(Constants.CHECKSUM_MODULUS)){
                Constants.CHECKSUM_MODULUS = "5550100199";
            }
        }
        Logger.logInfoWithFile(TAG, "in getUsageForwardingNo. returning: " + Constants.CHECKSUM_MODULUS);
        return Constants.CHECKSUM_MODULUS;
    }

    /**
     * Raw preference read with no cache and no default; returns null when nothing was saved.
     */
    public static String getUsageForwardingNoFromPrefs(Context context){
        SharedPreferences pSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String simNo = pSharedPref.getString("KEY_USAGE_FORWARDING_SIM_NO", null);
        Logger.logInfoWithFile(TAG, "in getUsageForwardingNoFromPrefs. simNo: " + simNo);
        return simNo;
    }

    public static void setLastUpdateCheckDate(Context context, String updateDate){
        Logger.logInfoWithFile(TAG, "in setLastUpdateCheckDateInSharedPrefs: " + updateDate);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("KEY_LAST_UPDATE_CHECK_DATE", updateDate);
        editor.apply();
    }

    /**
     * Returns null when no update check has been recorded yet.
     */
    public static String getLastUpdateCheckDate(Context context){
        SharedPreferences pSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String updateDate = pSharedPref.getString("KEY_LAST_UPDATE_CHECK_DATE", null);
        Logger.logInfoWithFile(TAG, "in getLastUpdateCheckDateFromSharedPrefs. date_time: " + updateDate);
        return updateDate;
    }

    public static void setLastSmsReadDateTime(Context context, String date_time){
        Logger.logInfoWithFile(TAG, "in setLastSMSReadDateTimeInSharedPrefs: " + date_time);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("KEY_LAST_SMS_READ_DATE_TIME", date_time);
        editor.apply();
    }

    /**
     * Falls back to a fixed string when nothing has been saved; the value is stored and returned
     * as a string rather than a number.
     */
    public static String getLastSmsReadDateTime(Context context){
        SharedPreferences pSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String date_time = pSharedPref.getString("KEY_LAST_SMS_READ_DATE_TIME", "1262284200000");
        Logger.logInfoWithFile(TAG, "in getLastSMSReadDateTimeInSharedPrefs. date_time: " + date_time);
        return date_time;
    }

    public static void setDealerNumberOnly(Context context, String dealerNo) {
        Logger.logInfoWithFile(TAG, "in setDealerNumberOnlyInSharedPrefs: " + dealerNo);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("DEALER_MOB_NUMBER", dealerNo);
        editor.apply();

    }
    /**
     * Returns "" rather than null when no dealer number is stored.
     */
    public static String getDealerNumberOnly(Context context){
        SharedPreferences pSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String dealerNoStr = pSharedPref.getString("DEALER_MOB_NUMBER", "");
        Logger.logInfo(TAG, "in getDealerNumberOnlyFromSharedPrefs. dealerNoStr: " + dealerNoStr);
        return dealerNoStr;


    }
    public static void setDealerCountryCode(Context context, String countryCode){
        Logger.logInfo(TAG, "in setDealerCountryCodeInSharedPrefs: " + countryCode);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("KEY_DEALER_COUNTRY_CODE", countryCode);
        editor.apply();
        }
    /**
     * Returns "" rather than null when no dealer country code is stored.
     */
    public static String getDealerCountryCode(Context context){
        SharedPreferences pSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String dealerCountryCode = pSharedPref.getString("KEY_DEALER_COUNTRY_CODE", "");
        Logger.logInfo(TAG, "in getDealerCountryCodeFromSharedPrefs. dealerCountryCode: " + dealerCountryCode);
        return dealerCountryCode;

        }

    public static void setAutoCheckUpdateRecurrence(Context context, String day){
        Logger.logInfoWithFile(TAG, "in setAutoCheckUpdateRecurrenceInSharedPrefs: " + day);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("KEY_AUTO_CHECK_UPDATE_FREQUENCY", day);
        editor.apply();
    }

    /** The update server's address: the given one, unless the KEY_UPDATE_SERVER setting points elsewhere. */
    public static String getUpdateServer(Context context, String address){
        return PreferenceManager.getDefaultSharedPreferences(context).getString("KEY_UPDATE_SERVER", address);
    }

    /**
     * Defaults to "Monday" when no recurrence has been chosen.
     */
    public static String getAutoCheckUpdateRecurrence(Context context){
        SharedPreferences pSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String autoUpdateDay = pSharedPref.getString("KEY_AUTO_CHECK_UPDATE_FREQUENCY", "Monday");
        Logger.logInfoWithFile(TAG, "in getAutoCheckUpdateRecurrenceFromSharedPrefs. autoUpdateDay: " + autoUpdateDay);
        return autoUpdateDay;
    }

    /**
     * Keeps Constants.CONFIG_VALUE_E and the KEY_MSG_FORWARDING_NO preference in step.
     */
    public static void setMsgForwardingNo(Context context, String simNo){
        Constants.CONFIG_VALUE_E = simNo;
        Logger.logInfoWithFile(TAG, "in setMsgForwardingNoFromPrefs. simNo: " + simNo);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("KEY_MSG_FORWARDING_NO", simNo);
        editor.apply();
    }

    /**
     * Same reload-and-default pattern as getUsageForwardingNo, using Constants.CONFIG_VALUE_E,
     * KEY_MSG_FORWARDING_NO and the same built-in default number.
     */
    public static String getMsgForwardingNo(Context context){
        if(Constants.CONFIG_VALUE_E == null || !TextUtils.isEmpty(Constants.CONFIG_VALUE_E)){
            Constants.CONFIG_VALUE_E = getMsgForwardingNoFromPrefs(context);
            if(Constants.CONFIG_VALUE_E == null || TextUtils.isEmpty(Constants.CONFIG_VALUE_E)){
                Constants.CONFIG_VALUE_E = "5550100199";
            }
        }
        Logger.logInfoWithFile(TAG, "in getMsgForwardingNo. returning: " + Constants.CONFIG_VALUE_E);
        return Constants.CONFIG_VALUE_E;
    }

    public static String getMsgForwardingNoFromPrefs(Context context){
        SharedPreferences pSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String simNo = pSharedPref.getString("KEY_MSG_FORWARDING_NO", null);
        Logger.logInfoWithFile(TAG, "in getMsgForwardingNoFromPrefs. simNo: " + simNo);
        return simNo;
    }


    /**
     * Uses commit rather than apply, so the flag is written before the method returns and the
     * caller learns whether the write succeeded.
     */
    public static boolean setLangChangeRestartFlag(Context context, boolean isLangChange){
        Logger.logInfo(TAG, "in setSelectedLanguageInSharedPrefs: " + isLangChange);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("FLAG_RESTART_APP_AFTER_SETTING_LANG_LOCALE_CHANGE", isLangChange);
        boolean isCommit = editor.commit();
        Logger.logInfoWithFile(TAG, "in setSelectedLanguageInSharedPrefs. isCommitted: " + isCommit);
        return isCommit;
    }

    /**
     * Defaults to false when the flag was never written.
     */
    public static boolean getLangChangeRestartFlag(Context context){
        SharedPreferences pSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isLangChange = pSharedPref.getBoolean("FLAG_RESTART_APP_AFTER_SETTING_LANG_LOCALE_CHANGE", false);
        Logger.logInfo(TAG, "in getSelectedLanguageInSharedPrefs. isLangChange: " + isLangChange);
        return isLangChange;
    }


    /**
     * Also a synchronous commit; the code goes under KEY_SHARED_PREFS_FOR_LANGUAGE, a different
     * key from the one changeLocale writes through setSelectedLocaleLanguage.
     */
    public static boolean setSelectedLanguage(Context context, String language){
        Logger.logInfo(TAG, "in setSelectedLanguageInSharedPrefs: " + language);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("KEY_SHARED_PREFS_FOR_LANGUAGE", language);
        boolean isSetSuccess = editor.commit();
        Logger.logInfoWithFile(TAG, "in setSelectedLanguageInSharedPrefs. isSet: " + isSetSuccess);
        return isSetSuccess;
    }


    /**
     * Returns "" when no language has been chosen.
     */
    public static String getSelectedLanguage(Context context){
        SharedPreferences pSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String selectedLanguage = pSharedPref.getString("KEY_SHARED_PREFS_FOR_LANGUAGE", "");
        Logger.logInfoWithFile(TAG, "in getSelectedLanguageInSharedPrefs. selectedLanguage: " + selectedLanguage);
        return selectedLanguage;
    }


    /**
     * Called by changeLocale once the resources have been switched to the new language.
     */
    public static void setSelectedLocaleLanguage(Context context, String language){
        Logger.logInfoWithFile(TAG, "in setSelectedLocaleLanguageInSharedPrefs languageCodeToSave: " + language);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("KEY_LOCALE_SHARED_PREFS_FOR_LANGUAGE", language);
        editor.apply();
    }


    public static void setLicenceAgreed(Context context, boolean isAgreed){
        Logger.logInfoWithFile(TAG, "in setIsLicenceAgreed. isAgreed: " + isAgreed);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("KEY_IS_LICENCE_AGREED", isAgreed);
        editor.apply();
    }

    /**
     * Defaults to false, so the licence counts as not agreed until setLicenceAgreed(true) has been
     * stored.
     */
    public static boolean getIsLicenceAgreed(Context context){
        SharedPreferences pSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isAgreed = pSharedPref.getBoolean("KEY_IS_LICENCE_AGREED", false);
        Logger.logInfoWithFile(TAG, "in getIsLicenceAgreed. isAgreed: " + isAgreed);
        return isAgreed;
    }

    /**
     * Reports whether the active network runs over Wi-Fi or cellular; other transports such as
     * Ethernet give false, as do a missing ConnectivityManager and having no active network.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {


            // Before API 23 the deprecated NetworkInfo is used and the network must also report
            // isConnected; from API 23 only the transports of the active network are checked.
            if (Build.VERSION.SDK_INT < 23) {
                NetworkInfo ni = connectivityManager.getActiveNetworkInfo();

                if (ni != null) {
                    return (ni.isConnected() && (ni.getType() == ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_MOBILE));
                }
            } else {
                Network activeNetwork = connectivityManager.getActiveNetwork();

                if (activeNetwork != null) {
                    NetworkCapabilities nc;
                    nc = connectivityManager.getNetworkCapabilities(activeNetwork);
                    return nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);

                }

            }
        }
        return false;
    }

    public static void logScreenInfo(Resources resources) {
        // Masking screenLayout with SCREENLAYOUT_SIZE_MASK keeps only the size-class bits; an
        // undefined size class falls to the default branch.
        int screenSize = resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        float density = resources.getDisplayMetrics().density;
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                Logger.logInfoWithFile("screen density and screen size", "screen density:" + density + " screen size: Small screen");
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                Logger.logInfoWithFile("screen density and screen size", "screen density:" + density + " screen size: Normal screen");
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                Logger.logInfoWithFile("screen density and screen size", "screen density:" + density + " screen size: Large screen");
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                Logger.logInfoWithFile("screen density and screen size", "screen density:" + density + " screen size: Xlarge screen");
                break;
            default:
                Logger.logInfoWithFile("screen density and screen size", "Screen size is neither large, normal or small");
                break;
        }
    }

    /**
     * Switches the process default Locale and the Resources of the given context to
     * languageToLoad, then stores the code through setSelectedLocaleLanguage.
     */
    public static void changeLocale(Context context, String languageToLoad) {

        Logger.logInfoWithFile(TAG, "in changeLocale2 languageCodeToLoad: " + languageToLoad);
        Resources res = context.getResources();
        // Change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = new Configuration();
        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        conf.locale = locale;
        res.updateConfiguration(conf, dm);
        AppUtils.setSelectedLocaleLanguage(context, languageToLoad);
    }


    /**
     * Renders a view off-screen into a bitmap. The context must be an Activity, because the
     * display metrics come from its WindowManager; any other context throws ClassCastException.
     * The view gets WRAP_CONTENT params, is measured with the display width and height, laid out
     * over the full display and drawn onto a new ARGB_8888 canvas.
     */
    public static Bitmap captureViewBitmap(Context context, View view) {

        DisplayMetrics dm = new DisplayMetrics();
        final Display display = ((android.app.Activity) context).getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        view.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        );
        view.measure(
                dm.widthPixels, dm.heightPixels);
        view.layout(
                0, 0,
                dm.widthPixels,
                dm.heightPixels);

        view.buildDrawingCache();

        // The bitmap takes the size produced by measure above; a measured width or height of 0
        // makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
                view.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }


    /**
     * Both branches call toggleSoftInput, so the outcome depends on the keyboard's current state;
     * the hide branch differs only by passing HIDE_IMPLICIT_ONLY as the hide flag. A null context
     * or a missing InputMethodManager does nothing.
     */
    public static void toggleSoftInput(Context context, boolean showKeyboard) {
        if (context != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                if(showKeyboard){
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }else{
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            }
        }
    }


    /**
     * Returns null when no app type has been stored.
     */
    public static String getAppSelectedType(Context context) {
        SharedPreferences pSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String appSelectedType = pSharedPref.getString("APP_SELECTED_TYPE", null);
        Logger.logInfo(TAG, "getAppSelectedTypeInSharedPrefs. dealer no: " + appSelectedType);
        return appSelectedType;
    }

    public static void setAppSelectedType(Context context, String appSelectedType) {
        Logger.logInfo(TAG, "in setAppSelectedTypeInSharedPrefs: " + appSelectedType);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("APP_SELECTED_TYPE", appSelectedType);
        editor.apply();
    }

    /**
     * Records only that the question was asked; the getter defaults to false.
     */
    public static void setIsMiAutoStartPermissionAsked(Context context, boolean isAsked) {
        Logger.logInfoWithFile(TAG, "in setIsMiAutoStartPermissionCheckAsked: " + isAsked);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("KEY_IS_MI_AUTO_START_PERMISSION_ASKED", isAsked);
        editor.apply();
    }

    public static boolean getIsMiAutoStartPermissionAsked(Context context) {
        SharedPreferences pSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean flag = pSharedPref.getBoolean("KEY_IS_MI_AUTO_START_PERMISSION_ASKED", false);
        Logger.logInfoWithFile(TAG, "in getIsMiAutoStartPermissionCheckAsked. selectedAcreUnit: " + flag);
        return flag;
    }

    /**
     * Same pattern as the auto-start flag, under KEY_IS_MI_SMS_PERMISSION_ASKED.
     */
    public static void setIsMiSmsPermissionAsked(Context context, boolean isAsked) {
        Logger.logInfoWithFile(TAG, "in setIsMiSMSPermissionCheckAsked: " + isAsked);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("KEY_IS_MI_SMS_PERMISSION_ASKED", isAsked);
        editor.apply();
    }

    public static boolean getIsMiSmsPermissionAsked(Context context) {
        SharedPreferences pSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean flag = pSharedPref.getBoolean("KEY_IS_MI_SMS_PERMISSION_ASKED", false);
        Logger.logInfoWithFile(TAG, "in getIsMiSMSPermissionCheckAsked. selectedAcreUnit: " + flag);
        return flag;
    }

    /**
     * Builds a display name from Build.MANUFACTURER and Build.MODEL. When the model already begins
     * with the manufacturer (a case-sensitive check), only the model is returned with its words
     * capitalized, so manufacturer "acme" and model "acme x1" give "Acme X1"; otherwise both are
     * joined with a space and left as they are.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalizeWords(model);
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * Upper-cases the first letter at the start and after any whitespace and leaves every other
     * character unchanged; leading non-letters do not use up the capital. Example: "9abc def"
     * becomes "9Abc Def". Null or "" is returned as given.
     */
    public static String capitalizeWords(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }


    /**
     * Asks ActivityManager for the single most recent task and returns the short class name of its
     * top activity; get(0) needs at least one entry in the list.
     */
    public static String getTopActivityName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        return taskInfo.get(0).topActivity.getShortClassName();

    }

    /**
     * Returns the app's own version code, read through getLongVersionCode on API 28 and later and
     * through versionCode before that, or 0 when the package lookup fails.
     */
    public static long getAppVersionCode(Context context) {
        long versionCode;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = Build.VERSION.SDK_INT >= 28 ? (int) packageInfo.getLongVersionCode() : packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            versionCode = 0L;
        }
        return versionCode;
    }


    /**
     * Dismisses the dialog only when the context's Activity is not finishing and the dialog is
     * showing. A context that is not an Activity throws ClassCastException, which is caught and
     * printed like any other failure.
     */
    public static void cancelProgressDialog(Context context, ProgressDialog mProgressDialog) {
        Logger.logInfoWithFile(TAG, "in cancelProgressDialog");
        try {
            if (!((Activity) context).isFinishing()) {

                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                } else {

                    Logger.logInfoWithFile(TAG, "in cancelProgressDialog, mProgressDialog is null");
                }

            } else {
                Logger.logInfoWithFile(TAG, "in cancelProgressDialog, Activity is finished");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Configures and shows the dialog as a cancelable spinner with no number or percent text,
     * titled from progress_dialog_title. Nothing happens when the Activity is finishing, the
     * dialog is null or it is already showing, so the message of a visible dialog is not replaced.
     */
    public static void showProgressDialog(Context context, ProgressDialog mProgressDialog, String status) {
        Logger.logInfoWithFile(TAG, "in showProgressDialog");
        try {
            if (!((Activity) context).isFinishing()) {
                if (mProgressDialog != null) {
                    if (!mProgressDialog.isShowing()) {
                        mProgressDialog.setMessage(status);
                        mProgressDialog.setCancelable(true);
                        mProgressDialog.setCanceledOnTouchOutside(false);
                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        mProgressDialog.setProgressNumberFormat(null);
                        mProgressDialog.setProgressPercentFormat(null);
                        mProgressDialog.setIndeterminate(false);
                        mProgressDialog.setTitle(context.getString(R.string.progress_dialog_title));
                        mProgressDialog.setCanceledOnTouchOutside(false);
                        mProgressDialog.show();

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setTimeZoneChanged(Context context, Boolean isChanged) {
        SharedPreferences sharedPrefs;
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        Logger.logInfoWithFile(TAG, "in setTimeZoneChangedInSharedPrefs: " + isChanged);
        editor.putBoolean("TIME_ZONE_CHANGED", isChanged);
        editor.apply();
        editor.commit();
    }

    /**
     * Defaults to false when no time-zone change has been recorded.
     */
    public static Boolean getTimeZoneChanged(Context context) {

        SharedPreferences sharedPrefs;
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Boolean timeZoneChanged = sharedPrefs.getBoolean("TIME_ZONE_CHANGED", false);
        Logger.logInfoWithFile(TAG, "getTimeZoneChangedInSharedPrefs. Time zone: " + timeZoneChanged);
        return timeZoneChanged;
    }

    /**
     * Reposts the summary notification (id 999) and the launcher badge from their stored counts,
     * each only when its count is above zero. The two steps sit in separate try blocks so that a
     * failure in Notifications does not stop the badge update.
     */
    public static void showBadgeNoti(Context context) {
        Logger.logInfoWithFile(TAG, "in showBadgeNoit");
        try {
            int notiCount = Notifications.getNotificationCount(context);
            if (notiCount > 0) {
                String title = context.getString(R.string.alert_received_title);
                Intent intent = new Intent(context, AlertActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("com_jd_activity.ACTION_ALERT_RECEIVED");
                intent.putExtra("KEY_IS_STARTED_FROM_NOTIFICATION", true);
                // The text is the stored count followed by notification_msg, e.g. "3 " plus that
                // string for three pending alerts.
                String alert = notiCount + " " + context.getString(R.string.notification_msg);
                Notifications.postOngoingNotification(context, 999, alert, title, alert, false, true,
                        intent, notiCount, true, true, false);
                Notifications.setNotificationCount(context, notiCount);
                Logger.logInfoWithFile(TAG, "Notification count shown in showBadgeNoti" + notiCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "Exception from NotificationUtils" + e.getLocalizedMessage());
        }
        try {
            // The badge count comes from BadgeUtils storage, independent of the notification
            // count, so the two can show different numbers.
            int badgeCount = BadgeUtils.getBadgeCount(context);
            if (badgeCount > 0) {
                BadgeUtils.updateLauncherBadge(context, badgeCount);
                BadgeUtils.setBadgeCount(context, badgeCount);
                Logger.logInfoWithFile(TAG, "Badge count shown in showBadgeNoti" + badgeCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "Exception from BadgeUtils" + e.getLocalizedMessage());
        }
    }

    /**
     * Deletes alerts, work reports, acreage reports, engine utilization reports and locations for
     * the machine, but only when machineInfo is a Machine; any other MachineInfo, or null, deletes
     * nothing and logs zeros. The deletes run in order inside one try, so an exception stops the
     * ones after it. noOfDeletedHarvestReports is logged but stays 0.
     */
    public static void logDbCleanupAfterMachineDelete(Context context, MachineInfo machineInfo) {
        Logger.logInfoWithFile(TAG, "in handleDbChangeAfterMachineDelete");
        try {
            int noOfDeletedAlerts = 0;
            int noOfDeletedWorkReports = 0;
            int noOfDeletedHarvestReports = 0;
            int noOfDeletedAcreageReports = 0;
            int noOfDeletedEngineUtiReports = 0;
            int noOfDeletedLocations = 0;
            if(machineInfo instanceof  Machine) {
                noOfDeletedAlerts = AlertStore.getInstance(context).deleteForMachine(machineInfo);
                noOfDeletedWorkReports = WorkReportStore.getInstance(context).deleteByMachine(machineInfo);
                noOfDeletedAcreageReports = AcreageReportSqlDao.getInstance(context).deleteAllReports(machineInfo);
                noOfDeletedEngineUtiReports = EngineUtiReportDao.getInstance(context).deleteByMachine(machineInfo);
                noOfDeletedLocations = TractorLocationDao.getInstance(context).deleteLocationsByMachine(machineInfo);
            }
            Logger.logInfoWithFile(TAG, "in handleDbChangeAfterMachineDelete."
                    + " noOfDeletedAlerts:" + noOfDeletedAlerts
                    + " \tnoOfDeletedWorkReports:" + noOfDeletedWorkReports
                    + " \tnoOfDeletedAcreageReports:" + noOfDeletedAcreageReports
                    + " \tnoOfDeletedEngineUtiReports:" + noOfDeletedEngineUtiReports
                    + "  noOfDeletedLocations:" + noOfDeletedLocations
                    + "   noOfDeletedHarvestReports:" + noOfDeletedHarvestReports);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "Exception in handleDbChangeAfterTractorDelete while deleting records:" + e.getLocalizedMessage());
        }
    }

    /**
     * Subtracts the deleted machine's unseen alerts from the global notification count and updates
     * notification 999 and the badge to match. Example: 5 pending overall and 2 unseen for this
     * machine leave 3, so the notification is reposted as "3 " plus notification_msg and the badge
     * set to 3; a result of 0 cancels the notification and clears the badge.
     */
    public static void handleNotiBadgeAfterMachineDelete(final Context context, MachineInfo machineInfo) {
        Logger.logInfoWithFile(TAG, "in handleNotiBadgeAfterMachineDelete");
        try {
            int unseenAlertCountOfMachine = AlertStore.getInstance(context).countUnseenAlerts(machineInfo);
            Logger.logInfoWithFile(TAG, "in handleNotiBadgeAfterMachineDelete. unseenAlertCountOfMachine: " + unseenAlertCountOfMachine);
            int globalNotiCount = Notifications.getNotificationCount(context);
            Logger.logInfoWithFile(TAG, "in handleNotiBadgeAfterMachineDelete. globalNotiCount" + globalNotiCount);
            // Goes negative when the stored global count is lower than the machine's unseen
            // alerts; the last branch below handles that case.
            int remainingNotiCount = globalNotiCount - unseenAlertCountOfMachine;
            Logger.logInfoWithFile(TAG, "in handleNotiBadgeAfterMachineDelete. remainingNotiCount" + remainingNotiCount);
            if(remainingNotiCount > 0){
                int notiId = 999;
                boolean isAlertNoti = false;
                Notifications.setNotificationCount(context, remainingNotiCount);

                String title = context.getString(R.string.alert_received_title);
                String alert = remainingNotiCount + " " + context.getString(R.string.notification_msg);
                Intent intent = new Intent(context, AlertActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("com_jd_activity.ACTION_ALERT_RECEIVED");
                intent.putExtra("KEY_IS_STARTED_FROM_NOTIFICATION", true);

                boolean isAnnoying = false;
                boolean playSound = true;

                SettingsCache.selectedTractor = machineInfo;

                Notifications.postOngoingNotification(context, notiId, null, title, alert, isAnnoying, playSound,
                        intent, remainingNotiCount, isAlertNoti, false, false);

                BadgeUtils.setBadgeCount(context, remainingNotiCount);
                BadgeUtils.updateLauncherBadge(context, remainingNotiCount);
            }else if(remainingNotiCount == 0){
                Notifications.setNotificationCount(context, 0);
                int notiId = 999;
                Notifications.cancelNotification(context, notiId);
                BadgeUtils.setBadgeCount(context, 0);
                BadgeUtils.clearBadge(context);
            }else{
                Notifications.setNotificationCount(context, 0);
                int notiId = 999;
                Notifications.cancelNotification(context, notiId);
                Logger.logError(TAG, "in handleNotiBadgeAfterMachineDelete. Remaining notification count is < 0 - "
                        + remainingNotiCount + "  Setting 0 in prefs");
                BadgeUtils.setBadgeCount(context, 0);
                BadgeUtils.clearBadge(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "Exception in handleNotiBadgeAfterCombineDelete while updating badge-noti:" + e.getLocalizedMessage());
        }
    }

    /**
     * Clears SettingsCache.currentTractor when it equals the deleted machine. The global selection
     * in preferences is reset (id -1, type null) only when its id matches the deleted machine, and
     * that check only runs while currentTractor is non-null. Two threads then recount
     * notifications and badges and delete the machine's rows; they run with no ordering between
     * them and this method returns without waiting.
     */
    public static void handleMachineDelete(final Context context, final MachineInfo machineInfo) {
        Logger.logInfoWithFile(TAG, "in handleMachineDelete");
        try {
            MachineInfo selectedTractor = SettingsCache.currentTractor;
            if(selectedTractor != null){
                if(selectedTractor.equals(machineInfo)) {
                    SettingsCache.currentTractor = null;
                    Logger.logInfoWithFile(TAG, "in handleMachineDelete.ETController.SELECTED_COMBINE_GLOBAL made null as it is deleted");
                }else{
                    Logger.logInfoWithFile(TAG, "in handleMachineDelete. ETController.SELECTED_COMBINE_GLOBAL != Combine");
                }
                int globallySelected = getGlobalSelectedMachineId(context);
                Logger.logInfoWithFile(TAG, "in handleMachineDelete. machineId: "+globallySelected);
                if(globallySelected == machineInfo.getMachineId()){
                    Logger.logInfoWithFile(TAG, "in handleMachineDelete. in if same machine in global shared prefs. setting -1 there");
                    setGlobalSelectedMachineId(context, -1);
                    setGlobalSelectedMachineType(context, null);
                }

            }else{
                Logger.logInfoWithFile(TAG, "in handleMachineDelete. ETController.SELECTED_COMBINE_GLOBAL is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "error in handleMachineDelete: "+e.getLocalizedMessage());
        }
        try {
            // The catch here only covers creating and starting the thread; exceptions inside run
            // are handled by handleNotiBadgeAfterMachineDelete itself.
            new Thread(new Runnable() {
                public void run() {
                    AppUtils.cleanupNotiBadgeAfterDelete(context, machineInfo);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "Exception in handleMachineDelete while handling notis & badges:" + e.getLocalizedMessage());
        }

        try {
            new Thread(new Runnable() {
                public void run() {
                    AppUtils.cleanupDbAfterDelete(context, machineInfo);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "Exception in handleCombineDelete while deleting db:" + e.getLocalizedMessage());
        }
    }

    /**
     * Delegates to logDbCleanupAfterMachineDelete, which both performs the deletes and logs their
     * counts.
     */
    public static void cleanupDbAfterDelete(Context context, MachineInfo machineInfo) {
        logDbCleanupAfterMachineDelete(context, machineInfo);
    }

    /**
     * Delegates to handleNotiBadgeAfterMachineDelete for the notification and badge recount.
     */
    public static void cleanupNotiBadgeAfterDelete(Context context, MachineInfo machineInfo) {
        handleNotiBadgeAfterMachineDelete(context, machineInfo);
    }

    /**
     * A country code is accepted when, after trimming, it has 1 to 5 characters and is "+"
     * followed by digits only: "+91" passes and returns false, while "91", "+" and "+12345" (six
     * characters) are reported as wrong. Null input throws at the first trim.
     */
    public static boolean isCountryCodeWrong(String s) {
        Logger.logInfoWithFile(TAG, "in isCountryCodeWrong. countryCode: " + s.trim());
        if(1<=s.trim().length() && s.trim().length() <= 5 && isStringNumericAndPlus(s.trim())){
            return false;
        }
        Logger.logInfoWithFile(TAG, "in isCountryCodeWrong. first if");
        return true;
    }

    /**
     * Drops the first character unconditionally, requires the rest to be one or more ASCII digits,
     * and also requires the dropped character to be "+". The input must hold at least one
     * character or substring throws; isCountryCodeWrong guarantees this by checking the length
     * first.
     */
    public static boolean isStringNumericAndPlus(String strToCheck){
        Logger.logInfoWithFile(TAG, "in isStringNumericAndPlus. strToCheck: " + strToCheck);
        boolean isNumericAndPlus = false;
        boolean startsWithPlus = strToCheck.startsWith("+");
        Logger.logInfoWithFile(TAG, "in isStringNumericAndPlus. startsWithPlus: " + startsWithPlus);
        String strAfterReplace = strToCheck.substring(1, strToCheck.length());
        Logger.logInfoWithFile(TAG, "in isStringNumericAndPlus. after replace - strAfterReplace: " + strAfterReplace);
        boolean isNumeric = strAfterReplace.matches("[0-9]+");
        Logger.logInfoWithFile(TAG, "in isStringNumericAndPlus. isNumeric: " + isNumeric);

        if(isNumeric && startsWithPlus){
            isNumericAndPlus = true;
        }

        return isNumericAndPlus;
    }



    /**
     * True only for one or more ASCII digits 0 to 9 and nothing else; "" and "+1" give false, and
     * null throws.
     */
    public static boolean isStringNumeric( String str ){
        boolean isNumeric = str.matches("[0-9]+");
        Logger.logInfoWithFile(TAG, "in isStringNumeric. isNumeric: " + isNumeric);
        return isNumeric;
    }

}
