/*
 * Checks with Robolectric that the two WeChat callback activities, WXEntryActivity and
 * WXPayEntryActivity, are already finishing once they have been created, started and resumed.
 */
package com.pelnobex.king.wxapi

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WXCallbackActivitiesTest {
    @Test
    fun wechatCallbacksStartAndFinish() {
        assertTrue(Robolectric.buildActivity(WXEntryActivity::class.java).setup().get().isFinishing)
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get().isFinishing)
    }
}
