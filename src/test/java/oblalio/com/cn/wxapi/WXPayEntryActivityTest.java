/*
 * Starts WXPayEntryActivity under Robolectric with a pay-callback action intent, then checks that
 * it finishes at once with a canceled result whose intent carries ERR_UNPAID as its error code.
 */
package oblalio.com.cn.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {

    @Test
    public void payCallbackHandsOnUnpaidAndCloses() {
        Intent intent = new Intent("com.tencent.mm.pay.callback");
        // Only create() is driven, so onCreate must finish the activity and set its result by
        // itself for the checks below to pass.
        WXPayEntryActivity activity = Robolectric.buildActivity(WXPayEntryActivity.class, intent).create().get();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        // getIntExtra gives the default 0 when the result intent lacks the extra.
        assertEquals(AbsWXPayCallbackActivity.ERR_UNPAID,
                shadow.getResultIntent().getIntExtra(AbsWXPayCallbackActivity.EXTRA_ERR_CODE, 0));
    }
}
