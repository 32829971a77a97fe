/*
 * Tests the path of a tractor's SMS into the user part of the app. A message is given its
 * checksum, encrypted and split into GSM SMS-DELIVER PDUs, then broadcast as SMS_RECEIVED, and the
 * SMSIntentService that the receiver starts is run by hand. setUp resets the database, selects the
 * user type and inserts one tractor, whose id the assertions use to read stored alert columns from
 * AlertStore. pdu and receiveSms are public and static so that other tests can feed the app
 * replies the same way. The inbox test instead registers a content provider under the "sms"
 * authority and lets the start-up work read from it.
 */
package com.wellatec.jdtelelinkmobile.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Telephony;

import app.alerts.store.AlertStore;
import app.alerts.store.TractorDao;
import app.alerts.store.UserStoreTest;
import app.sms2.SmsHelper;
import app.util2.AppUtils;
import app.util2.BadgeUtils;

import com.wellatec.jdtelelinkmobile.activity.StartTest;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** U5: an SMS from a user's tractor reaches the user part and is stored. */
@RunWith(RobolectricTestRunner.class)
public class IncomingSmsTest {

    private Application app;
    /**
     * Row id of the tractor inserted in setUp, narrowed from the long the DAO returns.
     */
    private int machineId;

    @After
    public void tearDown() {
        UserStoreTest.resetDatabase();
    }

    @Before
    public void setUp() {
        UserStoreTest.resetDatabase();
        app = RuntimeEnvironment.getApplication();
        AppUtils.setAppSelectedType(app, "APP_SELECTED_TYPE_USER");
        machineId = (int) TractorDao.getInstance(app).insertTractor(UserStoreTest.tractor("Field 5050", "+91", "9876543210"));
    }

    /** A GSM SMS-DELIVER PDU with a UCS-2 body, as the phone receives it. */
    public static byte[] pdu(String from, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        // A zero service-centre length, so the first octet of the SMS-DELIVER follows at once.
        out.write(0x00);
        out.write(0x04);
        // The address length counts digits, not bytes; the type byte marks the number
        // international when it starts with "+".
        out.write(digits.length());
        out.write(from.startsWith("+") ? 0x91 : 0x81);
        // Digits go in pairs with the second digit in the high nibble, and an odd count pads the
        // last byte with F. For "+919876543210" the twelve digits give 19 89 67 45 23 01, and
        // "12345" would give 21 43 F5. Only decimal digits may appear, since each one is taken as
        // charAt minus '0'.
        for (int i = 0; i < digits.length(); i += 2) {
            int low = digits.charAt(i) - '0';
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            out.write(high << 4 | low);
        }
        out.write(0x00);
        // Protocol id 0 and data coding 8, which marks the body as UCS-2 to match the UTF-16BE
        // bytes below.
        out.write(0x08);
        // Seven fixed bytes fill the PDU's timestamp field.
        out.write(new byte[] {0x62, 0x21, 0x41, 0x01, 0x00, 0x00, 0x00}, 0, 7);
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // The user data length is a single byte that counts octets for UCS-2, so a body must stay
        // under 128 UTF-16 units or the length written wraps.
        out.write(text.length);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    /** Delivers the device's reply as the phone does and runs the service that the receiver starts. */
    public static void receiveSms(Application app, String from, String message) {
        receiveSms(app, from, message, 1);
    }

    /** As above, the message arriving in the given number of parts, as a long one does. */
    public static void receiveSms(Application app, String from, String message, int parts) {
        // Checksum first, then encryption of the whole, and only then the split, so the parts join
        // back into one encrypted string.
        String body = SmsHelper.encryptText(SmsHelper.appendChecksumWithSeparator(message));
        Object[] pdus = new Object[parts];
        // Ceiling division gives every part the same size, with the last one shorter: a
        // 10-character body in 3 parts gives size 4 and the pieces 0-4, 4-8 and 8-10. parts should
        // not exceed the body length, or a later piece can start past the end and substring
        // throws.
        int size = (body.length() + parts - 1) / parts;
        for (int i = 0; i < parts; i++) {
            pdus[i] = pdu(from, body.substring(i * size, Math.min(body.length(), (i + 1) * size)));
        }
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", pdus).putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        // Idling the main looper delivers the broadcast, so the receiver has run and recorded its
        // service start before the loop reads it.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Intent started;
        // Every started service is taken off the queue, but only SMSIntentService intents are run,
        // synchronously through handleIntent; the others are dropped.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (SMSIntentService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildIntentService(SMSIntentService.class, started).create().handleIntent();
            }
        }
    }

    @Test
    public void engineAlarmFromTheTractorIsStoredAsAnAlert() {
        StartTest.startApp();
        // Sent in two parts, so the stored alert shows that the pieces were joined back into one
        // message.
        receiveSms(app, "+919876543210", "E10:1,0,0,0,0,0,1234,+18577844,+73929052,14122026,101500", 2);

        // The battery column holds "1", the oil pressure column holds nothing, and the badge
        // counts this one alert.
        assertEquals("1", AlertStore.getInstance(app).getLatestColumnValue(machineId, "battery_charge_error"));
        assertNull(AlertStore.getInstance(app).getLatestColumnValue(machineId, "engine_oil_pressure_low"));
        assertEquals(1, BadgeUtils.getBadgeCount(app));
    }

    @Test
    public void smsWithAWrongChecksumOrFromAnUnknownNumberIsIgnored() {
        StartTest.startApp();
        // The sender matches no tractor, although the message carries its proper checksum.
        receiveSms(app, "+919999999999", "E10:1,0,0,0,0,0,1234,+18577844,+73929052,14122026,101500");
        // The sender is the tractor, but the plain text ends in a hand-written ",1;" instead of
        // what appendChecksumWithSeparator would add.
        String forged = SmsHelper.encryptText("E10:1,0,0,0,0,0,1234,+18577844,+73929052,14122026,101500,1;");
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu("+919876543210", forged)}).putExtra("format", "3gpp");
        // Skips the receiver: the service takes the SMS broadcast from Intent.EXTRA_INTENT.
        Robolectric.buildIntentService(SMSIntentService.class, new Intent().putExtra(Intent.EXTRA_INTENT, sms)).create().handleIntent();

        // Neither message may leave an alert for the tractor.
        assertNull(AlertStore.getInstance(app).getLatestColumnValue(machineId, "battery_charge_error"));
    }

    @Test
    public void inboxMessagesSinceTheLastReadAreStoredAtStart() {
        // The provider below answers only queries whose first argument is this time, so the
        // start-up read must pass the stored value.
        AppUtils.setLastSmsReadDateTime(app, "1000");
        String body = SmsHelper.encryptText(SmsHelper.appendChecksumWithSeparator(
                "E10:1,0,0,0,0,0,1234,+18577844,+73929052,14122026,101500"));
        MatrixCursor inbox = new MatrixCursor(new String[] {"address", "body", "date"});
        // Dated 2000, after the last read time.
        inbox.addRow(new Object[] {"+919876543210", body, "2000"});
        // a second tractor's message, older than the first tractor's
        int secondId = (int) TractorDao.getInstance(app).insertTractor(UserStoreTest.tractor("Field 3028", "+91", "9876500000"));
        MatrixCursor secondInbox = new MatrixCursor(new String[] {"address", "body", "date"});
        // Dated 1500, still after the last read time but before the first tractor's message.
        secondInbox.addRow(new Object[] {"+919876500000", body, "1500"});
        ContentProvider smsProvider = new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                // the phone's inbox: messages of this sender after the given time
                if (!"1000".equals(args[0])) {
                    // Any other time gives null, so a query with the wrong bound finds no
                    // messages.
                    return null;
                }
                // The second argument selects the sender; an unknown sender gets null.
                return "+919876543210".equals(args[1]) ? inbox : "+919876500000".equals(args[1]) ? secondInbox : null;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        };
        // Registered under the "sms" authority, which the Telephony SMS URIs use, so the app's
        // inbox queries reach this provider.
        ShadowContentResolver.registerProviderInternal("sms", smsProvider);
        PausedExecutorService background = new PausedExecutorService();
        // The AsyncTask work that start-up queues waits in this executor until runAll below runs
        // it on the test thread.
        ShadowPausedAsyncTask.overrideExecutor(background);

        StartTest.startApp();
        background.runAll();

        assertEquals("1", AlertStore.getInstance(app).getLatestColumnValue(machineId, "battery_charge_error"));
        assertEquals("1", AlertStore.getInstance(app).getLatestColumnValue(secondId, "battery_charge_error"));
        // The last read time ends at 2000, the newer of the two dates, even though the older
        // second-tractor message was read as well.
        assertEquals("2000", AppUtils.getLastSmsReadDateTime(app));
    }
}
