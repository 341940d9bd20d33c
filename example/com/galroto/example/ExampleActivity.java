package com.galroto.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galroto.appreview.AppReview;
import com.galroto.inappbillingproxy.InAppBillingProxy;
import com.galroto.pushnotify.PushNotify;

/**
 * The host's part, which Unity plays in the game: its player activity and the C# scripts that
 * call the three plug-ins.
 */
public class ExampleActivity extends Activity {
    // SKUs that the game sells (the billing stand-in's catalog holds them)
    public static final String[] PRODUCTS = { "gem_pack_small", "gem_pack_large", "remove_ads" };
    // The messaging project number
    public static final String PROJECT_ID = "123456789012";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ask for a review from the fifth launch on
        AppReview.Startup(this, null, true);
        AppReview.SetTrigger(1, 1, 5);
        AppReview.ShowTrigger(this);

        // The app's public key from the Play Console goes in place of ""
        InAppBillingProxy.Startup(this, true, "", PRODUCTS);

        if (PushNotify.Startup(this, PROJECT_ID, true, true)) {
            PushNotify.Regist();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!InAppBillingProxy.InvokeActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        InAppBillingProxy.Destroy();
        PushNotify.Destroy();
        super.onDestroy();
    }
}
