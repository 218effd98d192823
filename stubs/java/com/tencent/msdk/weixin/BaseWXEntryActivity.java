// Stand-in for MSDK's com.tencent.msdk.weixin.BaseWXEntryActivity (the sign-in SDK is not served):
// the real one hands WeChat's reply on and closes; this one only closes.
package com.tencent.msdk.weixin;

import android.app.Activity;
import android.os.Bundle;

public class BaseWXEntryActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        finish();
    }
}
