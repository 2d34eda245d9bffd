/*
 * Drives the ScreenTime plugin through Page as the web page would. startAtNoon shifts the default
 * time zone so local time is 12:xx, launches MainActivity and allows usage access, and
 * restoreTimeZone undoes the shift. use feeds foreground and background events to the shadow
 * UsageStatsManager, usage returns the reply's data as text, and today builds the expected text.
 */
package com.norretec.app;

import static android.app.usage.UsageEvents.Event.MOVE_TO_BACKGROUND;
import static android.app.usage.UsageEvents.Event.MOVE_TO_FOREGROUND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsageStatsManager;

@RunWith(RobolectricTestRunner.class)
public class ScreenTimePluginTest {

    private static final long MINUTE = 60_000L;

    private Page page;
    private ShadowUsageStatsManager usage;
    private long now;
    private final TimeZone deviceZone = TimeZone.getDefault();

    @Before
    public void startAtNoon() {
        // The device's time zone puts now between noon and one, so the hours before now fall within today.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The GMT offset is 12 minus the UTC hour: at 09:xx UTC the zone is GMT+03:00, and at
        // 20:xx UTC it is GMT-08:00, so local time is 12:xx either way.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utc.get(Calendar.HOUR_OF_DAY))));
        // Taken from the same Calendar that chose the zone, so the hour cannot change between the
        // two.
        now = utc.getTimeInMillis();
        page = new Page();
        page.setUsageAccess(AppOpsManager.MODE_ALLOWED);
        usage = shadowOf(page.activity.getSystemService(UsageStatsManager.class));
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(deviceZone);
    }

    /** The app is in the foreground between these many milliseconds before now. */
    private void use(String pkg, long fromMsAgo, long toMsAgo) {
        usage.addEvent(pkg, now - fromMsAgo, MOVE_TO_FOREGROUND);
        usage.addEvent(pkg, now - toMsAgo, MOVE_TO_BACKGROUND);
    }

    private String usage(String options) throws Exception {
        return page.call("getTodayUsage", options).getJSONObject("data").toString();
    }

    private String today(String rest) {
        // Formatted in the shifted default zone, so dateKey is the local date of now.
        return "{\"granted\":true,\"dateKey\":\"" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now)
                + "\"," + rest + "}";
    }

    @Test
    public void modeDefaultDecidesByTheUsageStatsPermission() throws Exception {
        page.setUsageAccess(AppOpsManager.MODE_DEFAULT);
        // With MODE_DEFAULT the answer follows the PACKAGE_USAGE_STATS permission: false until it
        // is granted, true after.
        assertEquals(false, page.call("checkPermission", "{}").getJSONObject("data").getBoolean("granted"));
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.PACKAGE_USAGE_STATS);
        assertEquals(true, page.call("checkPermission", "{}").getJSONObject("data").getBoolean("granted"));
    }

    @Test
    public void opensThisAppsUsageAccessEntry() throws Exception {
        assertEquals(true, page.call("openUsageAccessSettings", "{}").getBoolean("success"));
        Intent started = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, started.getAction());
        // The first intent targets this app's own entry through a package: URI and starts as a new
        // task.
        assertEquals("package:com.norretec.app", started.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void fallsBackToTheGenericScreenAndRejectsWhenNeitherOpens() throws Exception {
        // Makes startActivity fail for intents that no activity resolves, so neither the
        // package-specific nor the generic screen can open.
        shadowOf(page.activity.getApplication()).checkActivities(true);
        JSONObject rejected = page.call("openUsageAccessSettings", "{}");
        assertEquals(false, rejected.getBoolean("success"));
        assertEquals(true, rejected.getJSONObject("error").getString("message")
                .startsWith("Could not open Usage Access settings"));

        Intent generic = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        // Only the generic intent without data resolves, so the second call succeeds with that
        // one.
        shadowOf(page.activity.getPackageManager()).addResolveInfoForIntent(generic, new ResolveInfo());
        assertEquals(true, page.call("openUsageAccessSettings", "{}").getBoolean("success"));
        Intent started = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, started.getAction());
        assertNull(started.getData());
    }

    @Test
    public void withoutAccessGivesNothing() throws Exception {
        use("com.example.notes", 30 * MINUTE, 10 * MINUTE);
        page.setUsageAccess(AppOpsManager.MODE_IGNORED);
        // Events exist, but without access the reply has no dateKey and counts nothing.
        assertEquals("{\"granted\":false,\"totalSeconds\":0,\"apps\":[]}", usage("{}"));
    }

    @Test
    public void wholeDayCountsForegroundTimeFromTheEvents() throws Exception {
        page.installApp("com.example.notes", "Notes");
        use("com.example.notes", 120 * MINUTE, 100 * MINUTE);
        use("com.example.notes", 30 * MINUTE, 20 * MINUTE);
        use("com.example.maps", 90 * MINUTE, 80 * MINUTE);
        use("com.example.brief", 50 * MINUTE, 50 * MINUTE - 9_999);
        use("com.android.systemui", 200 * MINUTE, 10 * MINUTE);
        use("com.acme.launcher", 200 * MINUTE, 10 * MINUTE);
        usage.addEvent("com.example.chat", now - 5 * MINUTE, MOVE_TO_FOREGROUND);
        // Notes gets 20 + 10 minutes = 1800 s under its installed label. Maps gets 600 s, and
        // chat, in front since 5 minutes ago, gets 300 s; both are named by the last part of the
        // package. Brief's 9,999 ms, systemui and the launcher add nothing, so the total is 2700,
        // with apps ordered by seconds.
        assertEquals(today("\"totalSeconds\":2700,\"apps\":["
                + "{\"id\":\"com.example.notes\",\"name\":\"Notes\",\"seconds\":1800},"
                + "{\"id\":\"com.example.maps\",\"name\":\"maps\",\"seconds\":600},"
                + "{\"id\":\"com.example.chat\",\"name\":\"chat\",\"seconds\":300}]"), usage("{}"));
    }

    @Test
    public void wholeDayFallsBackToAggregateStatsWhenTheEventsGiveNothing() throws Exception {
        for (String pkg : new String[] {"com.example.notes", "com.android.systemui"}) {
            usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                    .setPackageName(pkg).setFirstTimeStamp(now - 60 * MINUTE).setLastTimeStamp(now)
                    .setTotalTimeInForeground(20 * MINUTE).build());
        }
        // With no events the 20-minute aggregate is used: notes gives 1200 s, and systemui is left
        // out as it is with events.
        assertEquals(today("\"totalSeconds\":1200,\"apps\":["
                + "{\"id\":\"com.example.notes\",\"name\":\"notes\",\"seconds\":1200}]"), usage("{}"));
    }

    @Test
    public void listsAtMost25AppsWhileTheTotalCountsAll() throws Exception {
        for (int i = 1; i <= 26; i++) use("com.example.app" + i, 100 * MINUTE, 100 * MINUTE - i * MINUTE);
        JSONObject data = page.call("getTodayUsage", "{}").getJSONObject("data");
        // App i is used for i minutes, so all 26 add up to 351 minutes, though app1, the shortest,
        // is not listed; the list runs from app26 down to app2.
        assertEquals(351 * 60, data.getLong("totalSeconds"));
        assertEquals(25, data.getJSONArray("apps").length());
        assertEquals("com.example.app26", data.getJSONArray("apps").getJSONObject(0).getString("id"));
        assertEquals("com.example.app2", data.getJSONArray("apps").getJSONObject(24).getString("id"));
    }

    @Test
    public void windowsClipUseToTheirMergedSpan() throws Exception {
        use("com.example.notes", 50 * MINUTE, 10 * MINUTE);
        use("com.example.maps", 70 * MINUTE, 55 * MINUTE);
        use("com.example.brief", 30 * MINUTE, 30 * MINUTE - 4_000);
        use("com.example.blink", 25 * MINUTE, 25 * MINUTE - 2_999);
        use("com.example.outside", 15 * MINUTE, 12 * MINUTE);
        // The two windows overlap and together cover 60 to 20 minutes before now; the expected
        // figures count only time inside that span, and the 5 adds none.
        String windows = "{\"windows\":[5,"
                + "{\"startMs\":" + (now - 60 * MINUTE) + ",\"endMs\":" + (now - 30 * MINUTE) + "},"
                + "{\"startMs\":" + (now - 40 * MINUTE) + ",\"endMs\":" + (now - 20 * MINUTE) + "}]}";
        // Notes (50–10) clips to 50–20 = 1800 s, maps (70–55) clips to 60–55 = 300 s, and brief's
        // 4 s lies inside. Blink's 2,999 ms adds nothing, and outside (15–12) falls after the
        // span, giving 1800 + 300 + 4 = 2104.
        assertEquals(today("\"totalSeconds\":2104,\"apps\":["
                + "{\"id\":\"com.example.notes\",\"name\":\"notes\",\"seconds\":1800},"
                + "{\"id\":\"com.example.maps\",\"name\":\"maps\",\"seconds\":300},"
                + "{\"id\":\"com.example.brief\",\"name\":\"brief\",\"seconds\":4}]"), usage(windows));
    }

    @Test
    public void windowsOutsideTodayGiveAnEmptyResult() throws Exception {
        use("com.example.notes", 50 * MINUTE, 10 * MINUTE);
        // The first window ends 13 hours ago, before local midnight since local time is before
        // 13:00; the second starts after now.
        String windows = "{\"windows\":[{\"startMs\":" + (now - 24 * 60 * MINUTE) + ",\"endMs\":"
                + (now - 13 * 60 * MINUTE) + "},{\"startMs\":" + (now + MINUTE) + ",\"endMs\":" + (now + 9 * MINUTE) + "}]}";
        // Unlike the no-access reply, this one still carries granted and dateKey.
        assertEquals(today("\"totalSeconds\":0,\"apps\":[]"), usage(windows));
    }
}
