/*
 * Checks that each Stats refresh method fills the value its getter returns. Under Robolectric, the
 * memory figure comes from the registered ShadowDebug.
 */
package com.callalin.fxm.stats;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatsTest
{
    @Test
    public void refreshPssReadsTheMemoryInfo()
    {
        Stats.refreshPss();
        assertTrue(Stats.GetTotalPss() > 0);
    }

    @Test
    public void refreshCpuUsageReadsTheAppsLineOfTop()
    {
        // With no Unity activity, the CPU reading is text that mentions getPackageName. Once an
        // activity is set, it becomes a bare percentage such as " 3%".
        UnityPlayer.currentActivity = null;
        Stats.refreshCpuUsage();
        assertTrue(Stats.GetCpuUsage(), Stats.GetCpuUsage().contains("getPackageName"));

        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Stats.refreshCpuUsage();
        assertTrue(Stats.GetCpuUsage(), Stats.GetCpuUsage().matches(" *\\d+%"));
    }
}
