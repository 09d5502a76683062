/*
 * Pins down exact outputs and edge cases of static helpers in DeviceUtils, CollectionUtils,
 * Base64Utils and InstalledAppsUtils. Most tests call the statically imported DeviceUtils methods
 * with boundary input. The debounce test writes DeviceUtils' private static timestamps through
 * reflection, so each case starts from a known last time. Date expectations are computed from the
 * current clock so they hold on any day, with one case skipped near the start of the year. The
 * installed-apps check installs two packages into the shadow package manager with chosen flags.
 */
package app.util;

import static app.util.DeviceUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

/** Utility rules of DeviceUtils, CollectionUtils, Base64Utils and InstalledAppsUtils. */
@RunWith(RobolectricTestRunner.class)
public class UtilityRulesTest {

    /**
     * One day, 86,400,000 ms; the long literal keeps the product in long arithmetic.
     */
    private static final long DAY = 24 * 3600_000L;

    private static void setStatic(String field, long value) throws Exception {
        Field f = DeviceUtils.class.getDeclaredField(field);
        f.setAccessible(true);
        // A null target works here only because the field is static.
        f.setLong(null, value);
    }

    @Test
    public void utilitiesGiveTheirStatedResults() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", md5("abc"));
        assertEquals("7", computeCheckDigit("12345678901234"));
        assertEquals(6, sumDigits("123"));
        assertTrue(isCheckDigitMatch("1234 4"));
        // In "a,b,c" the second comma sits at index 3, so the end of the second match is 4.
        assertEquals(4, findNthMatchEnd("a,b,c", ",", 2));
        // Two over three is 0.666…, rounded to three decimals as "0.667".
        assertEquals("0.667", formatRatio(2, 3));
        assertEquals(new HashSet<>(Arrays.asList(1, 3, 4)),
                CollectionUtils.symmetricDifferenceAsSet(Arrays.asList(1, 2), Arrays.asList(2, 3, 4)));
        // Encoded output ends in a newline, as the 76-character wrapping check below also shows.
        assertEquals("aGVsbG8=\n", Base64Utils.encodeBase64("hello"));
        assertEquals("hello", Base64Utils.decodeBase64("aGVsbG8="));
    }

    @Test
    public void md5CheckDigitAndIdRules() {
        // Empty and null inputs both hash to the empty string, unlike the DeviceIdUtils md5.
        assertEquals("", md5("") + md5(null));
        assertEquals("sum ending in 0", "0", computeCheckDigit("00000000000000"));
        // A check digit is given only for exactly 14 digits; 13 digits, or 14 characters with a
        // letter, give "".
        assertEquals("", computeCheckDigit("1234567890123") + computeCheckDigit("1234567890123a"));

        assertTrue("14 long: unchecked", isValidIdNumber("99999999999999"));
        // Sixteen digits whose 15th is the right check digit pass, because characters after the
        // 15th are not examined.
        assertTrue("after the 15th ignored", isValidIdNumber("1234567890123479"));
        for (String id : new String[]{"123456789012340", "1234567890123", ""}) {
            // A wrong 15th digit, too short a number and the empty string are all rejected.
            assertFalse(id, isValidIdNumber(id));
        }

        assertEquals("123456789012347", appendCheckDigit("12345678901234"));
        // Longer input still gets one digit appended, here 7; input shorter than 14 comes back
        // unchanged, and a letter among the first 14 throws NumberFormatException.
        assertEquals("12345678901234997", appendCheckDigit("1234567890123499"));
        assertEquals("123", appendCheckDigit("123"));
        assertThrows(NumberFormatException.class, () -> appendCheckDigit("1234567890123a"));
        for (String id : new String[]{"1234 5", "1234 x", "12345678901234"}) {
            // A wrong digit, a non-digit after the space, or no space at all are all mismatches.
            assertFalse(id, isCheckDigitMatch(id));
        }
    }

    @Test
    public void rangeRules() {
        for (int i = 1; i <= 14; i++) {
            assertTrue(isInRange1To14(String.valueOf(i)));
            assertEquals(String.valueOf(i), i <= 4, isInRange1To4(String.valueOf(i)));
        }
        // Leading zeros, signs, letters and out-of-range numbers such as 0, 15 and 140 fail both
        // range checks, as do null and empty input.
        for (String s : new String[]{null, "", "0", "15", "01", "-1", "1a", "140"}) {
            assertFalse(s, isInRange1To14(s) || isInRange1To4(s));
        }
    }

    @Test
    public void datesAndTimestamps() {
        long now = System.currentTimeMillis();
        assertEquals("T", formatRelativeDate(now, false));
        // With the flag set, today's label is followed by the time as HH:mm.
        assertEquals("T " + new SimpleDateFormat("HH:mm").format(now), formatRelativeDate(now, true));
        // yesterday is "Y" within the year and on its first day
        assertEquals("Y", formatRelativeDate(now - DAY, false));
        // On the first two days of the year, two days back falls in the previous year and would
        // not give "YA", so the check is skipped then.
        if (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) > 2) {
            assertEquals("YA", formatRelativeDate(now - 2 * DAY, false));
        }
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        long yearAgo = lastYear.getTimeInMillis();
        assertEquals("", formatRelativeDate(yearAgo, false));
        // The first 16 characters of formatDateTime are the date plus hours and minutes, e.g.
        // "2024-02-29 13:14".
        assertEquals(formatDateTime(yearAgo).substring(0, 16), formatRelativeDate(yearAgo, true));
        lastYear.add(Calendar.YEAR, -1);
        lastYear.set(Calendar.DAY_OF_YEAR, 1);
        assertEquals("two years back", "", formatRelativeDate(lastYear.getTimeInMillis(), false));

        String ts = toTimestampSeconds("2024-02-29 13:14:15");
        // Converting to seconds and back through formatDateTime must reproduce a leap-day time
        // exactly.
        assertEquals("2024-02-29 13:14:15", formatDateTime(Long.parseLong(ts) * 1000));
        // Unparseable and null input give "", while the empty string gives the current time in
        // seconds, within one second.
        assertEquals("", toTimestampSeconds("not a date") + toTimestampSeconds(null));
        assertTrue(Math.abs(Long.parseLong(toTimestampSeconds("")) - System.currentTimeMillis() / 1000) <= 1);

        SimpleDateFormat dayHour = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // Hour 9 means 09:00:00.000 on the day after today, so the expected text is tomorrow's
        // date plus that time.
        assertEquals(dayHour.format(now + DAY).substring(0, 11) + "09:00:00.000", dayHour.format(getTimeMillisAtHour(9)));
        assertEquals("25: 1 am a day later", dayHour.format(now + 2 * DAY).substring(0, 11) + "01:00:00.000",
                dayHour.format(getTimeMillisAtHour(25)));
    }

    @Test
    public void debounce() throws Exception {
        setStatic("lastDebounceMillis", 0);
        // With a stamp of 0, the first call is accepted and stores now, so a call 5 ms later
        // counts as a rapid repeat.
        assertFalse(isRapidRepeat());
        Thread.sleep(5);
        assertTrue(isRapidRepeat());
        setStatic("lastDebounceMillis", System.currentTimeMillis() - 5000);
        assertFalse("5000 ms on: accepted", isRapidRepeat());

        setStatic("lastClickMillis", 0);
        assertFalse(isRepeatWithin1ms());
        // Both checks read and write lastClickMillis, so the first call's stamp already makes this
        // immediate call a repeat.
        assertTrue("shares the stamp", isRepeatWithin1s());
        Thread.sleep(5);
        assertFalse(isRepeatWithin1ms());
        setStatic("lastClickMillis", System.currentTimeMillis() - 1500);
        // A stamp 1500 ms old lies outside the one-second window.
        assertFalse(isRepeatWithin1s());
    }

    @Test
    public void deepCopyNthMatchAndRatio() {
        List<ArrayList<String>> src = List.of(new ArrayList<>(List.of("a", "b")));
        List<ArrayList<String>> copy = deepCopyList(src);
        assertEquals(src, copy);
        // Equal but not the same inner list proves the elements were copied, not shared.
        assertNotSame(src.get(0), copy.get(0));
        assertNull("not serializable", deepCopyList(Arrays.asList(new Object())));
        assertNull(deepCopyList(null));

        for (int n : new int[]{0, 3}) {
            // Asking for match 0, or for a third comma that does not exist, throws
            // IllegalStateException.
            assertThrows(IllegalStateException.class, () -> findNthMatchEnd("a,b,c", ",", n));
        }
        // 1/16 is 0.0625; rounding half-even keeps the even digit 2, giving "0.062".
        assertEquals("half-even", "0.062", formatRatio(1, 16));
        assertEquals("∞", formatRatio(1, 0));
    }

    private static PackageInfo pkg(String name, int flags) {
        // Builds the minimum the shadow package manager needs, with the ApplicationInfo flags that
        // decide which list the package lands in.
        PackageInfo p = new PackageInfo();
        p.packageName = name;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = name;
        p.applicationInfo.flags = flags;
        return p;
    }

    @Test
    public void collectionBase64AndInstalledApps() {
        // the smaller collection keeps its duplicates; on a tie the second is the smaller
        List<Object> diff = new ArrayList<>(CollectionUtils.symmetricDifference(List.of(5, 5), List.of(1, 2, 3)));
        assertEquals(List.of(5, 5), diff.subList(0, 2));
        assertEquals(new HashSet<>(List.of(1, 2, 3)), new HashSet<>(diff.subList(2, 5)));
        // On the size tie the second list's leftovers come first with their duplicate 3, then the
        // first list's 1 once.
        assertEquals(List.of(3, 3, 1), new ArrayList<>(CollectionUtils.symmetricDifference(List.of(1, 1, 2), List.of(2, 3, 3))));

        assertEquals("", Base64Utils.encodeBase64(null) + Base64Utils.decodeBase64(null));
        // Seventy characters encode to 96 Base64 characters, more than 76, so a line break must
        // fall at index 76.
        String longText = "0123456789".repeat(7);
        String encoded = Base64Utils.encodeBase64(longText);
        assertEquals("wrapped at 76", 76, encoded.indexOf('\n'));
        assertEquals(longText, Base64Utils.decodeBase64(encoded));

        Application ctx = RuntimeEnvironment.getApplication();
        shadowOf(ctx.getPackageManager()).installPackage(pkg("com.example.system",
                ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP));
        shadowOf(ctx.getPackageManager()).installPackage(pkg("com.example.user", 0));
        List<String> system = InstalledAppsUtils.getInstalledPackageNames(ctx, true);
        List<String> others = InstalledAppsUtils.getInstalledPackageNames(ctx, false);
        assertTrue(system.contains("com.example.system") && !system.contains("com.example.user"));
        // The false list holds the flag-free package and the test app itself.
        assertTrue(others.containsAll(List.of("com.example.user", ctx.getPackageName())));
        assertFalse(others.contains("com.example.system"));
    }
}
