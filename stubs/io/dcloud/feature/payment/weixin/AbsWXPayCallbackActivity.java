// Stand-in for the runtime's WeChat payment callback activity. WeChat payment is a service that is
// not rebuilt here: the activity starts and finishes and never reports a payment as made.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXPayCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
