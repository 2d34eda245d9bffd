/*
 * Checks that checkPermission, posted through the same bridge path the page uses, reports granted
 * true while the usage-stats app op is allowed and false once it is ignored.
 */
package com.norretec.app;

import static org.junit.Assert.assertEquals;

import android.app.AppOpsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startedAppAnswersCheckPermissionThroughTheBridge() throws Exception {
        Page page = new Page();
        page.setUsageAccess(AppOpsManager.MODE_ALLOWED);
        // Compares the data object's exact JSON text.
        assertEquals("{\"granted\":true}", page.call("checkPermission", "{}").getJSONObject("data").toString());
        page.setUsageAccess(AppOpsManager.MODE_IGNORED);
        assertEquals("{\"granted\":false}", page.call("checkPermission", "{}").getJSONObject("data").toString());
    }
}
