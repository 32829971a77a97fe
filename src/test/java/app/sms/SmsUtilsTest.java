/*
 * Tests the SMS encoding helpers by sending through Robolectric's shadow SmsManager and reading
 * back the last sent text. One test decodes an encoded send with invertAscii and checks the
 * checksum field. Another turns off the static SmsProtocol.checksumEnabled flag and checks what
 * each SmsHelper send method puts on the wire. The last checks that isChecksumValid refuses
 * tampered, separator-less and empty input.
 */
package app.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.SmsManager;

import app.sms2.SmsHelper;
import app.sms2.SmsProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class SmsUtilsTest {

    @Test
    public void sentSmsIsInvertedAndCarriesItsChecksum() {
        Context context = RuntimeEnvironment.getApplication();
        SmsUtils.sendSms(context, "+919876543210", null, "I10=12345", null, null);

        String body = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
        String plain = SmsUtils.invertAscii(body);
        // The expected checksum is 5 plus the character codes of the payload and its comma: for
        // "I10=12345," that is 5 + 530 = 535, so plain must read "I10=12345,535;".
        int sum = 5;
        for (char c : "I10=12345,".toCharArray()) {
            sum += c;
        }
        assertEquals("I10=12345," + sum + ";", plain);
        assertTrue(SmsUtils.isChecksumValid(plain));
    }

    @Test
    public void withEncodingOffTheHelperSendsTheTextUninverted() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // The flag is static and shared by every test in the run, so the finally block must
        // restore it or later tests would send unencoded text.
        SmsProtocol.checksumEnabled = false;
        try {
            SmsHelper.sendSms(context, "+919876543210", null, "I10=12345", null, null);
            // With the flag off nothing is inverted, but each method still shapes the text
            // differently: sendSms adds separator and checksum, sendQ10Query sends the query
            // unchanged, and sendSmsWithoutSeparator adds only the checksum.
            assertEquals(SmsHelper.appendChecksumWithSeparator("I10=12345"), sms.getLastSentTextMessageParams().getText());
            SmsHelper.sendQ10Query(context, "+919876543210", null, "Q10=", null, null);
            assertEquals("Q10=", sms.getLastSentTextMessageParams().getText());
            SmsHelper.sendSmsWithoutSeparator(context, "+919876543210", null, "Q3=", null, null);
            assertEquals(SmsHelper.appendChecksum("Q3="), sms.getLastSentTextMessageParams().getText());
        } finally {
            SmsProtocol.checksumEnabled = true;
        }
    }

    @Test
    public void wrongOrMissingChecksumIsRefused() {
        String good = SmsUtils.addChecksum("D:0,1,9,9,9,919876543210,1234,01012026,1200");
        // The checksum is taken as the last comma-separated field minus its trailing ';', so
        // incrementing it yields a body identical except for that number.
        String sum = good.substring(good.lastIndexOf(',') + 1, good.length() - 1);
        String bad = good.replace("," + sum + ";", "," + (Integer.parseInt(sum) + 1) + ";");

        assertTrue(SmsUtils.isChecksumValid(good));
        assertFalse(SmsUtils.isChecksumValid(bad));
        assertFalse(SmsUtils.isChecksumValid("D:no separator;"));
        assertFalse(SmsUtils.isChecksumValid(""));
    }
}
