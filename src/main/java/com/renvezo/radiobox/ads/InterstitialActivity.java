/*
 * Full-screen ad page that shows a banner through a BannerController and lets the user close it or
 * open PurchaseActivity. Remote config chooses between two layouts and decides whether the
 * purchase link appears. The launching intent supplies the banner order and, optionally, a banner
 * config to show at once. Each later lifecycle callback is forwarded to the controller, and
 * RESULT_OK is set only once a banner has been shown.
 */
package com.renvezo.radiobox.ads;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renvezo.radiobox.Application;
import com.renvezo.radiobox.PurchaseActivity;
import com.renvezo.radiobox.R;

public class InterstitialActivity extends AppCompatActivity implements View.OnClickListener {
    private Application application;
    private BannerController bannerController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (Application)getApplication();
        // Only the value 1 selects the first layout; any other value uses the second.
        if ((int)application.getRemoteNumber("BANNER_INTERSTITIAL_TYPE", null) == 1)
            setContentView(R.layout.activity_interstitial);
        else
            setContentView(R.layout.activity_interstitial2);
        ViewGroup container = findViewById(R.id.container);
        final Intent intent = getIntent();
        final String orderString = intent.getStringExtra("com.renvezo.radiobox.ads.InterstitialActivity.KEY_BANNER_ORDER");
        // The order extra is a comma-separated list, so "x,y" gives two entries; a missing extra
        // gives an empty array.
        bannerController = new BannerController(this, orderString != null ? orderString.split(",") : new String[0], container) {
            @Override
            public void onBannerShown(BannerType ad) {
                super.onBannerShown(ad);
                InterstitialActivity.this.findViewById(R.id.progress).setVisibility(View.GONE);
                // Returns the launching intent with RESULT_OK; closing before any banner shows
                // leaves the activity's default cancelled result.
                setResult(RESULT_OK, getIntent());
            }
        };
        // Shows the banner only on first creation, not when the activity is recreated with saved
        // state.
        if (savedInstanceState == null) {
            final String config = getIntent().getStringExtra("com.renvezo.radiobox.ads.InterstitialActivity.KEY_SKIP_BANNER_TYPE");
            if (!TextUtils.isEmpty(config)) {
                final BannerType.BannerAdConfig banner = BannerType.BannerAdConfig.parse(config);
                bannerController.show(banner);
            }
        }

        findViewById(R.id.close).setOnClickListener(this);
        TextView remove = findViewById(R.id.remove);
        if (remove != null) {
            // Without a configured no-ads product the link is hidden, since there is nothing to
            // buy.
            if (!TextUtils.isEmpty(application.getRemoteString("PRODUCT_NOAD_SKU", null))) {
                remove.setOnClickListener(this);
                // The layouts may use a plain TextView or a Button here; only a plain text view is
                // drawn underlined like a link.
                if (!(remove instanceof Button))
                    remove.setPaintFlags(remove.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            } else {
                remove.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.remove:
                startActivity(new Intent(this, PurchaseActivity.class));
                break;
            case R.id.close:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The controller is built in onCreate before any lifecycle call reaches it, so these
        // forwarding calls need no null check.
        bannerController.destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        bannerController.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bannerController.resume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        bannerController.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        bannerController.stop();
    }
}
