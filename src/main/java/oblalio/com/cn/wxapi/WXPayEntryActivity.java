/*
 * Exposes inherited payment-callback handling under this package's activity name, adding no
 * behavior.
 */
package oblalio.com.cn.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
