/*
 * Exposes the inherited BaseWXEntryActivity under this package's wxapi path, adding no behavior.
 */
package com.tencent.tmgp.cmbnb.wxapi;

import com.tencent.msdk.weixin.BaseWXEntryActivity;

public class WXEntryActivity extends BaseWXEntryActivity
{
	
}
