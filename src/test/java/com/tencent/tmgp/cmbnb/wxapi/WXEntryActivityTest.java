/*
 * Checks that the manifest declares WXEntryActivity under the exact package and class name WeChat
 * opens, and that creating the activity leaves it finishing at once, as its base class ends it in
 * onCreate.
 */
package com.tencent.tmgp.cmbnb.wxapi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest
{
    @Test
    public void weChatOpensTheEntryActivityByName()
    {
        Intent intent = new Intent().setComponent(
                new ComponentName("com.tencent.tmgp.cmbnb", "com.tencent.tmgp.cmbnb.wxapi.WXEntryActivity"));
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, intent).create().get().isFinishing());
    }
}
