/*
 * Gives the web layer three calls: whether usage access is granted, a shortcut to the system
 * screen that grants it, and today's foreground time per app. getTodayUsage replays usage events
 * from local midnight, or over caller-given time windows, and pairs each package's resume and
 * pause events into segments. addClippedDuration then adds each segment, cut to the windows when
 * there are any. With no windows and no event-derived time, it falls back to the system's
 * aggregated totals. Launchers, system UI and keyboards are dropped by isIgnoredSystemPackage, and
 * the remaining apps are labelled by resolveAppLabel.
 */
package com.norretec.app;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The name in this annotation is the name the web layer uses to reach the plugin methods below.
 */
@CapacitorPlugin(name = "ScreenTime")
public class ScreenTimePlugin extends Plugin {

    /**
     * Filled once by the static block and only read afterwards.
     */
    private static final Set<String> IGNORED_PACKAGES = new HashSet<>();

    static {
        IGNORED_PACKAGES.add("com.android.systemui");
        IGNORED_PACKAGES.add("com.android.launcher");
        IGNORED_PACKAGES.add("com.android.launcher3");
        IGNORED_PACKAGES.add("com.google.android.apps.nexuslauncher");
        IGNORED_PACKAGES.add("com.sec.android.app.launcher");
        IGNORED_PACKAGES.add("com.miui.home");
        IGNORED_PACKAGES.add("com.huawei.android.launcher");
        IGNORED_PACKAGES.add("com.oppo.launcher");
        IGNORED_PACKAGES.add("com.oneplus.launcher");
        IGNORED_PACKAGES.add("com.android.inputmethod.latin");
        IGNORED_PACKAGES.add("com.google.android.inputmethod.latin");
    }

    /**
     * Returns false rather than throwing when the context or AppOpsManager is missing, so callers
     * can treat "unknown" as "not granted".
     */
    private boolean hasUsageAccessPermission() {
        Context context = getContext();
        if (context == null) return false;

        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null) return false;

        int mode;
        // From Android Q the non-throwing check is unsafeCheckOpNoThrow, and checkOpNoThrow is
        // deprecated there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mode = appOps.unsafeCheckOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(),
                    context.getPackageName()
            );
        } else {
            mode = appOps.checkOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(),
                    context.getPackageName()
            );
        }

        // MODE_DEFAULT means the app-op was never set explicitly, so the answer falls back to the
        // ordinary permission check.
        if (mode == AppOpsManager.MODE_DEFAULT) {
            return context.checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    private boolean isIgnoredSystemPackage(String pkgName) {
        // Null or empty names count as ignored, so they never become map keys.
        if (pkgName == null || pkgName.isEmpty()) return true;
        if (IGNORED_PACKAGES.contains(pkgName)) return true;
        // Catches launchers missing from the set, e.g. "com.example.launcher.pro" is ignored while
        // "org.example.launcher" is kept.
        return pkgName.contains("launcher") && pkgName.startsWith("com.");
    }

    private String resolveAppLabel(PackageManager pm, String pkgName) {
        if (pm == null) return pkgName;
        try {
            ApplicationInfo info = pm.getApplicationInfo(pkgName, 0);
            CharSequence cs = pm.getApplicationLabel(info);
            if (cs != null && cs.length() > 0) return cs.toString();
        } catch (PackageManager.NameNotFoundException ignored) {}

        // Fallback label is the last dotted segment, e.g. "com.example.notes" gives "notes"; a
        // trailing dot such as "com.example." returns the whole name.
        int lastDot = pkgName.lastIndexOf('.');
        return (lastDot >= 0 && lastDot < pkgName.length() - 1)
                ? pkgName.substring(lastDot + 1)
                : pkgName;
    }

    /**
     * Always resolves with a boolean "granted" and never rejects.
     */
    @PluginMethod
    public void checkPermission(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("granted", hasUsageAccessPermission());
        call.resolve(ret);
    }

    @PluginMethod
    public void openUsageAccessSettings(PluginCall call) {
        Context context = getContext();
        if (context == null) {
            call.reject("Android context unavailable");
            return;
        }

        try {
            // The "package:" data asks the screen to open on this app's entry; if that start
            // throws, the catch retries without data. NEW_TASK is needed because this is a plain
            // context rather than an activity.
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            try {
                Intent fallback = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(fallback);
            } catch (Exception e2) {
                call.reject("Could not open Usage Access settings: " + e2.getMessage());
                return;
            }
        }

        // Resolves as soon as the screen is launched, not when the user grants access; callers
        // re-check with checkPermission.
        call.resolve();
    }

    /**
     * With null windows the whole segment counts; otherwise only its overlap with each window
     * does. Windows must not overlap each other or time would be counted twice. Example: segment
     * 100..500 with windows [0,200] and [300,400] adds 100 + 100 = 200 ms.
     */
    private void addClippedDuration(
            Map<String, Long> durationMsByPackage,
            String pkg,
            long segStart,
            long segEnd,
            List<long[]> windows
    ) {
        if (segEnd <= segStart) return;

        if (windows == null) {
            durationMsByPackage.put(pkg, durationMsByPackage.getOrDefault(pkg, 0L) + (segEnd - segStart));
            return;
        }

        long overlapTotal = 0;
        for (long[] w : windows) {
            long start = Math.max(segStart, w[0]);
            long end = Math.min(segEnd, w[1]);
            if (end > start) overlapTotal += (end - start);
        }

        // A segment wholly outside every window adds nothing, so the package may stay absent from
        // the map.
        if (overlapTotal > 0) {
            durationMsByPackage.put(pkg, durationMsByPackage.getOrDefault(pkg, 0L) + overlapTotal);
        }
    }

    @PluginMethod
    public void getTodayUsage(PluginCall call) {
        // A missing permission resolves, not rejects, with granted false and no dateKey.
        if (!hasUsageAccessPermission()) {
            JSObject ret = new JSObject();
            ret.put("granted", false);
            ret.put("totalSeconds", 0);
            ret.put("apps", new JSArray());
            call.resolve(ret);
            return;
        }

        Context context = getContext();
        // The context is non-null here because the permission check above returns false when it is
        // null.
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usm == null) {
            call.reject("UsageStatsManager unavailable");
            return;
        }

        // Midnight in the device's default time zone.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long startOfDayMs = cal.getTimeInMillis();
        long nowMs = System.currentTimeMillis();

        // Locale.US keeps the digits ASCII whatever the device locale.
        String dateKey = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(nowMs));
        // Optional array of {startMs, endMs}; when it is absent the whole day so far is measured.
        JSArray windowsArg = call.getArray("windows");
        boolean hasExplicitWindows = windowsArg != null;

        List<long[]> mergedWindows = null;
        long queryStart = startOfDayMs;
        long queryEnd = nowMs;

        if (hasExplicitWindows) {
            List<long[]> parsedWindows = new ArrayList<>();
            for (int i = 0; i < windowsArg.length(); i++) {
                try {
                    JSONObject wObj = windowsArg.getJSONObject(i);
                    // A missing endMs defaults to 0, which clamps below the start, so that window
                    // is dropped; a missing startMs clamps to midnight. Entries that are not
                    // objects throw and are skipped.
                    long rawStart = wObj.optLong("startMs", 0L);
                    long rawEnd = wObj.optLong("endMs", 0L);
                    long clampedStart = Math.max(startOfDayMs, rawStart);
                    long clampedEnd = Math.min(nowMs, rawEnd);
                    if (clampedEnd > clampedStart) {
                        parsedWindows.add(new long[]{ clampedStart, clampedEnd });
                    }
                } catch (JSONException ignored) {}
            }

            // If no window survives clamping, this resolves as granted with zero usage instead of
            // querying events.
            if (parsedWindows.isEmpty()) {
                JSObject ret = new JSObject();
                ret.put("granted", true);
                ret.put("dateKey", dateKey);
                ret.put("totalSeconds", 0);
                ret.put("apps", new JSArray());
                call.resolve(ret);
                return;
            }

            // Sorting by start lets one pass merge overlapping or touching windows, e.g. [10,20],
            // [15,30], [40,50] become [10,30], [40,50]; equal ends and starts merge because the
            // test is <=.
            Collections.sort(parsedWindows, (a, b) -> Long.compare(a[0], b[0]));
            mergedWindows = new ArrayList<>();
            long[] currentWindow = new long[]{ parsedWindows.get(0)[0], parsedWindows.get(0)[1] };
            for (int i = 1; i < parsedWindows.size(); i++) {
                long[] next = parsedWindows.get(i);
                if (next[0] <= currentWindow[1]) {
                    currentWindow[1] = Math.max(currentWindow[1], next[1]);
                } else {
                    mergedWindows.add(currentWindow);
                    currentWindow = new long[]{ next[0], next[1] };
                }
            }
            mergedWindows.add(currentWindow);

            // Look back 30 minutes so apps already in the foreground when the first window opens are caught
            queryStart = Math.max(startOfDayMs, mergedWindows.get(0)[0] - (30 * 60 * 1000L));
            // After merging, the last window has the greatest end.
            queryEnd = mergedWindows.get(mergedWindows.size() - 1)[1];
        }

        Map<String, Long> durationMsByPackage = new HashMap<>();
        // Holds the start time of each package's currently open segment.
        Map<String, Long> activeStartByPackage = new HashMap<>();

        UsageEvents events = usm.queryEvents(queryStart, queryEnd);
        if (events != null) {
            UsageEvents.Event event = new UsageEvents.Event();

            while (events.hasNextEvent()) {
                events.getNextEvent(event);
                String pkg = event.getPackageName();
                if (isIgnoredSystemPackage(pkg)) continue;

                int type = event.getEventType();
                boolean isResume = (type == UsageEvents.Event.ACTIVITY_RESUMED)
                        || (type == UsageEvents.Event.MOVE_TO_FOREGROUND);
                boolean isPause = (type == UsageEvents.Event.ACTIVITY_PAUSED)
                        || (type == UsageEvents.Event.MOVE_TO_BACKGROUND)
                        || (type == UsageEvents.Event.ACTIVITY_STOPPED);

                if (isResume) {
                    // Only the first resume opens a segment, so a second activity of the same
                    // package resuming does not reset the start.
                    if (!activeStartByPackage.containsKey(pkg)) {
                        activeStartByPackage.put(pkg, event.getTimeStamp());
                    }
                } else if (isPause) {
                    // Any single pause-type event closes the package's segment. A pause with no
                    // recorded resume, such as for an app opened before queryStart, adds nothing.
                    Long startedAt = activeStartByPackage.remove(pkg);
                    if (startedAt != null && event.getTimeStamp() > startedAt) {
                        addClippedDuration(durationMsByPackage, pkg, startedAt, event.getTimeStamp(), mergedWindows);
                    }
                }
            }

            // Apps still in the foreground are counted up to the end of the query range
            for (Map.Entry<String, Long> openEntry : activeStartByPackage.entrySet()) {
                // Each of these is counted up to queryEnd, which is "now" in whole-day mode or the
                // last window's end.
                long startedAt = openEntry.getValue();
                if (queryEnd > startedAt) {
                    addClippedDuration(durationMsByPackage, openEntry.getKey(), startedAt, queryEnd, mergedWindows);
                }
            }
        }

        // Aggregated totals cannot be cut to windows, so the fallback runs only in whole-day mode
        // and only when events produced nothing, so the two sources are never mixed.
        if (!hasExplicitWindows && durationMsByPackage.isEmpty()) {
            Map<String, UsageStats> stats = usm.queryAndAggregateUsageStats(startOfDayMs, nowMs);
            if (stats != null) {
                for (UsageStats stat : stats.values()) {
                    if (stat == null) continue;
                    String pkg = stat.getPackageName();
                    if (isIgnoredSystemPackage(pkg)) continue;
                    long fgMs = stat.getTotalTimeInForeground();
                    if (fgMs > 0) {
                        durationMsByPackage.put(pkg, fgMs);
                    }
                }
            }
        }

        PackageManager pm = context.getPackageManager();
        List<Map.Entry<String, Long>> sortedEntries = new ArrayList<>();
        long totalSeconds = 0;
        // Apps under the threshold are dropped: 3 s with windows, 10 s otherwise. Seconds are
        // truncated, so 9,999 ms is 9 s and is dropped in whole-day mode.
        long minSeconds = hasExplicitWindows ? 3L : 10L;

        for (Map.Entry<String, Long> entry : durationMsByPackage.entrySet()) {
            long secs = entry.getValue() / 1000L;
            if (secs < minSeconds) continue;
            sortedEntries.add(entry);
            // The total includes every app above the threshold, including any left out by the
            // 25-app cap below.
            totalSeconds += secs;
        }

        // Sorted by milliseconds, largest first, so the cap keeps the most-used apps.
        Collections.sort(sortedEntries, (a, b) -> Long.compare(b.getValue(), a.getValue()));

        JSArray appsArray = new JSArray();
        // At most 25 apps are returned.
        int limit = Math.min(sortedEntries.size(), 25);
        for (int i = 0; i < limit; i++) {
            Map.Entry<String, Long> entry = sortedEntries.get(i);
            String pkg = entry.getKey();
            long secs = entry.getValue() / 1000L;

            JSObject appObj = new JSObject();
            appObj.put("id", pkg);
            appObj.put("name", resolveAppLabel(pm, pkg));
            appObj.put("seconds", secs);
            appsArray.put(appObj);
        }

        // "dateKey" is the local date of the call, even when windows were given.
        JSObject ret = new JSObject();
        ret.put("granted", true);
        ret.put("dateKey", dateKey);
        ret.put("totalSeconds", totalSeconds);
        ret.put("apps", appsArray);
        call.resolve(ret);
    }
}
