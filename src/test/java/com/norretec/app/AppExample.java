/*
 * Reads the input file line by line, turns each relative time into epoch milliseconds, and applies
 * each line to one Page and its shadow UsageStatsManager in file order, so access, apps and events
 * affect only the calls that come after them.
 */
package com.norretec.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsageStatsManager;

/**
 * Plays the phone and the web page under Robolectric: sets the device state that -Dinput=FILE gives,
 * starts MainActivity, posts each call to the bridge as Capacitor's JavaScript does, and prints each
 * reply sent back to the page and each activity that the app starts. Lines of FILE:
 * "access allowed|ignored|default", "app PACKAGE LABEL", "foreground|background PACKAGE TIME",
 * "call METHOD OPTIONS"; a TIME such as now-90m is minutes from now, in OPTIONS too; # starts a comment.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    @Test
    public void run() throws Exception {
        Page page = new Page();
        ShadowUsageStatsManager usage = shadowOf(page.activity.getSystemService(UsageStatsManager.class));
        // Read once, so every relative time in the file counts from the same instant.
        long now = System.currentTimeMillis();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("input")))) {
            // The sign stays in the group, so now-90m becomes now plus -90 × 60,000, that is now −
            // 5,400,000 ms.
            line = Pattern.compile("now([+-]\\d+)m").matcher(line.trim())
                    .replaceAll(time -> String.valueOf(now + Long.parseLong(time.group(1)) * 60_000L));
            // Split into at most three parts, so a LABEL or OPTIONS containing spaces stays whole;
            // a bare "call METHOD" has two parts, and "{}" is sent instead.
            String[] word = line.split("\\s+", 3);
            switch (word[0]) {
                case "access":
                    // Reflection maps allowed to the static field AppOpsManager.MODE_ALLOWED; any
                    // other word throws NoSuchFieldException.
                    page.setUsageAccess(AppOpsManager.class.getField("MODE_" + word[1].toUpperCase()).getInt(null));
                    break;
                case "app":
                    page.installApp(word[1], word[2]);
                    break;
                case "foreground":
                case "background":
                    usage.addEvent(word[1], Long.parseLong(word[2]), word[0].equals("foreground")
                            ? UsageEvents.Event.MOVE_TO_FOREGROUND : UsageEvents.Event.MOVE_TO_BACKGROUND);
                    break;
                case "call":
                    System.out.println(word[1] + " -> " + page.call(word[1], word.length > 2 ? word[2] : "{}"));
                    // Takes the next activity the app started, if any, so each one is printed
                    // once, after the call that started it.
                    Intent started = shadowOf(page.activity).getNextStartedActivity();
                    if (started != null) System.out.println("started " + started.toUri(0));
                    break;
                default:
                    // Blank lines and # lines are skipped; anything else stops the run.
                    if (!line.isEmpty() && !line.startsWith("#")) throw new IllegalArgumentException(line);
            }
        }
    }
}
