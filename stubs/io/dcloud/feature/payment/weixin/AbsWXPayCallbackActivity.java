// Stand-in for DCloud's WeChat Pay callback screen (io.dcloud.feature.payment.weixin), a billing
// service that is not reachable here. Started by WeChat Pay's intent, it hands the pay result on as
// the activity's result and closes. No payment is ever made here, so the result is always unpaid.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class AbsWXPayCallbackActivity extends Activity {

    /** The result extra's key and the stand-in's unpaid code. */
    public static final String EXTRA_ERR_CODE = "errCode";
    public static final int ERR_UNPAID = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_ERR_CODE, ERR_UNPAID));
        finish();
    }
}
