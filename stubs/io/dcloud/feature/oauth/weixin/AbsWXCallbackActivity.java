// Stand-in for the runtime's WeChat sign-in callback activity. WeChat sign-in is a service that is
// not rebuilt here: the activity starts and finishes, reporting nothing.
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
