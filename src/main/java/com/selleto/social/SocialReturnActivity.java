/*
 * Handles the browser's redirect back into the app: it passes the incoming address to
 * GoldenSocialSession.receive and, only when that accepts it, brings the app's launcher activity
 * forward, finishing itself either way.
 */
package com.selleto.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class SocialReturnActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (GoldenSocialSession.receive(this, getIntent().getData())) {
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch != null) {
                // These flags bring an already running instance forward instead of stacking
                // another copy.
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(launch);
            }
        }
        finish();
    }
}
