/*
 * Sells one product, whose SKU comes from the remote string "PRODUCT_NOAD_SKU". The calls run in a
 * chain: onCreate derives the SKU type and starts billing setup, and onIabSetupFinished queries
 * the inventory. onQueryInventoryFinished stores the SkuDetails and shows the product, a button
 * click starts the purchase, and onPurchaseFinished shows the result and logs analytics.
 * ActivityWorker follows the activity lifecycle through pause, resume, dispose and activity
 * results. showState is where any outcome becomes visible UI.
 */
package com.renvezo.radiobox;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.renvezo.radiobox.billing.ActivityWorker;
import com.renvezo.radiobox.billing.Billing;
import com.renvezo.radiobox.billing.BillingResult;
import com.renvezo.radiobox.billing.Inventory;
import com.renvezo.radiobox.billing.Purchase;
import com.renvezo.radiobox.billing.SkuDetails;
import com.google.firebase.analytics.FirebaseAnalytics;

public class PurchaseActivity extends AppCompatActivity
    implements Billing.SetupListener, Billing.InventoryListener,
    View.OnClickListener, Billing.PurchaseListener {

  private Application app;
  private String sku;
  private String skuType;
  private TextView titleView;
  private TextView descriptionView;
  private TextView messageView;
  private Button buyButton;
  /**
   * Created in onCreate for this activity; the lifecycle methods and onActivityResult forward to
   * it.
   */
  private ActivityWorker billingHelper;
  private SkuDetails skuDetails;
  private LinearLayout container;
  private ProgressBar progressBar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_purchase);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
      actionBar.setElevation(0);

    progressBar = findViewById(R.id.progress);
    container = findViewById(R.id.container);
    titleView = findViewById(R.id.title);
    descriptionView = findViewById(R.id.description);
    messageView = findViewById(R.id.message);
    buyButton = findViewById(R.id.button);
    buyButton.setOnClickListener(this);

    app = (Application) getApplication();
    billingHelper = new ActivityWorker(this, this);

    sku = app.getRemoteString("PRODUCT_NOAD_SKU", null);
    // The type comes from a marker inside the SKU id: "a.inapp.b" gives "inapp" and "a.subs.b"
    // gives "subs". Any other id leaves skuType null, and the next check then shows the fatal
    // state without starting billing.
    if (sku.contains(".inapp."))
      skuType = "inapp";
    else if (sku.contains(".subs."))
      skuType = "subs";

    if (TextUtils.isEmpty(sku) || TextUtils.isEmpty(skuType)) {
      showState(R.string.purchaseFatal);
    } else {
      billingHelper.startSetup(this);
    }
  }

  @Override
  protected void onDestroy() {
    Log.v("PurchaseActivity", "onDestroy");
    billingHelper.dispose();
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
    billingHelper.pause();
  }

  @Override
  protected void onResume() {
    Log.v("PurchaseActivity", "onResume");
    super.onResume();
    billingHelper.resume();
  }

  @Override
  public void onClick(View v) {
    // Progress replaces the content until onPurchaseFinished calls showState.
    progressBar.setVisibility(View.VISIBLE);
    container.setVisibility(View.GONE);
    billingHelper.purchase(sku, skuType, this);

    Bundle bundle = new Bundle();
    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "checkout");
    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, sku);
    // Currency and price are logged only if the inventory query returned details for the SKU.
    if (skuDetails != null) {
      bundle.putString(FirebaseAnalytics.Param.CURRENCY, skuDetails.getCurrency());
      bundle.putString(FirebaseAnalytics.Param.PRICE,
          String.valueOf(skuDetails.getPriceMicros() / 1000000.));
    }
    app.getAnalytics().logEvent("ecommerce_purchase", bundle);

    if (skuDetails != null)
      Log.v("PurchaseActivity",
          "onClick: " + skuDetails.getSkuId() +
              "; " + skuDetails.getPrice() +
              "; " + skuDetails.getPriceMicros() +
              "; " + skuDetails.getPriceMicros() / 1000000. +
              "; " + skuDetails.getCurrency());
  }

  @Override
  public void onIabSetupFinished(BillingResult result) {
    Log.v("PurchaseActivity", "onIabSetupFinished");
    if (!result.isSuccess())
      showState(R.string.purchaseFatal);
    else
      billingHelper.queryInventory(sku);
  }

  /**
   * A messageResId of 0 means no message, and the buy button is shown. Any other value shows that
   * message and makes the button invisible while keeping its layout space.
   */
  private void showState(int messageResId) {
    progressBar.setVisibility(View.GONE);
    container.setVisibility(View.VISIBLE);

    if (skuDetails != null) {
      String title = skuDetails.getTitle();
      // A trailing parenthesized suffix is removed from the title; lastIndexOf removes only the
      // last group, so "Remove ads (Extra)" becomes "Remove ads".
      if (!TextUtils.isEmpty(title) && title.endsWith(")")) {
        int i = title.lastIndexOf("(");
        if (i != -1)
          title = title.substring(0, i).trim();
      }
      titleView.setText(title);
      descriptionView.setText(skuDetails.getDescription());
      buyButton.setText(getString(R.string.purchasePrice, skuDetails.getPrice()));
    } else {
      // Without details, the title and description are cleared and the button keeps whatever text
      // it already has.
      titleView.setText("");
      descriptionView.setText("");
    }

    // Whenever app.isAdsEnabled() returns true, any message, including 0, is replaced by
    // purchaseAlready, so the buy button is hidden.
    if (app.isAdsEnabled())
      messageResId = R.string.purchaseAlready;
    if (messageResId != 0) {
      messageView.setText(messageResId);
      messageView.setVisibility(View.VISIBLE);
      buyButton.setVisibility(View.INVISIBLE);
    } else {
      buyButton.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onQueryInventoryFinished(BillingResult result,
                                       Inventory inventory) {
    Log.v("PurchaseActivity", "onQueryInventoryFinished");
    progressBar.setVisibility(View.GONE);
    if (!result.isSuccess()) {
      showState(R.string.purchaseFatal);
    } else {
      // Details are replaced only when the SKU is found; otherwise any earlier value stays, and
      // showState(0) still offers the buy button.
      SkuDetails details = inventory.getSkuDetails(sku);
      Log.v("PurchaseActivity", "skuDetails: " + details);
      if (details != null)
        skuDetails = details;
      showState(0);
    }
  }

  @Override
  public void onPurchaseFinished(BillingResult result, Purchase info) {
    if (!result.isSuccess()) {
      showState(R.string.purchaseError);
      // showState hid the button to show the error message; making it visible again lets the user
      // retry.
      buyButton.setVisibility(View.VISIBLE);
    } else {
      showState(R.string.purchaseDone);

      // This event uses content type "purchase", while the click logged "checkout", so the two
      // steps can be told apart.
      Bundle bundle = new Bundle();
      bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "purchase");
      bundle.putString(FirebaseAnalytics.Param.ITEM_ID, info.getSku());
      if (skuDetails != null) {
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, skuDetails.getCurrency());
        bundle.putString(FirebaseAnalytics.Param.PRICE,
            String.valueOf(skuDetails.getPriceMicros() / 1000000.));
      }
      app.getAnalytics().logEvent("ecommerce_purchase", bundle);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode,
                                  Intent data) {
    Log.v("PurchaseActivity", "onActivityResult");
    // The billing helper sees the result first; only results it does not claim reach the default
    // handling.
    if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }
}
