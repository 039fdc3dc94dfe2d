/*
 * Pairs the app using a numeric code that the user types. Pressing pair hides the input, shows
 * progress and sends ACTION_PAIR with the code to WorkService. A local broadcast receiver for the
 * same action, registered in onCreate and unregistered in onDestroy, handles the outcome. If
 * Application now holds a pair token the screen finishes; otherwise an error toast appears and the
 * input comes back. A link whose text and URL come from remote strings opens in a browser, and the
 * pair button is enabled only while the input is non-empty.
 */
package com.renvezo.radiobox;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class PairActivity extends AppCompatActivity implements View.OnClickListener, TextWatcher {

  private Application app;
  private LocalBroadcastManager broadcastManager;
  /**
   * The action equals the one onClick sends to WorkService; the receiver reacts to any local
   * broadcast with this action.
   */
  private final IntentFilter intentFilter =
      new IntentFilter("com.renvezo.radiobox.Worker.ACTION_PAIR");
  private final BroadcastReceiver receiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          Log.v("PairActivity",
              "broadcastSentReceiver.onReceive: " + intent.getAction());

          // Broadcasts that arrive while the activity is closing are ignored, so finished views
          // are not touched.
          if (isFinishing())
            return;

          // Success is judged by whether Application now has a pair token, not by anything in the
          // broadcast.
          if (app.hasPairToken()) {
            finish();
          } else {
            Toast.makeText(getApplicationContext(),
                R.string.pairError, Toast.LENGTH_SHORT).show();
            codeInput.setVisibility(View.VISIBLE);
            pairButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
          }
        }
      };

  private EditText codeInput;
  private AppCompatButton pairButton;
  private int defaultTextColor;
  private ProgressBar progressBar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_pair);
    app = (Application) getApplication();

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
      actionBar.setElevation(0);

    TextView link = findViewById(R.id.link);
    link.setOnClickListener(this);
    String linkText = app.getRemoteString("PAIR_LINK_TEXT", null);
    // Newlines around the link text put it on its own line inside the pairLink string.
    String text = getString(R.string.pairLink, "\n" + linkText + "\n");
    // The underline covers only the span where the link text really occurs; if the formatted
    // string lacks it, plain text is shown.
    int index = text.indexOf(linkText);
    if (index >= 0) {
      SpannableString spannable = new SpannableString(text);
      spannable.setSpan(new UnderlineSpan(), index,
          index + linkText.length(), 0);
      link.setText(spannable);
    } else {
      link.setText(text);
    }

    codeInput = findViewById(R.id.code);
    codeInput.addTextChangedListener(this);
    pairButton = findViewById(R.id.pair);
    pairButton.setOnClickListener(this);
    // The original color is saved so onTextChanged can restore it when the input becomes empty.
    defaultTextColor = pairButton.getCurrentTextColor();
    progressBar = findViewById(R.id.progress);

    broadcastManager = LocalBroadcastManager.getInstance(this);
    // Registering here and unregistering in onDestroy keeps the receiver alive exactly as long as
    // the activity.
    broadcastManager.registerReceiver(receiver, intentFilter);
  }

  @Override
  protected void onDestroy() {
    broadcastManager.unregisterReceiver(receiver);
    super.onDestroy();
  }

  @Override
  public void onClick(View view) {
    Log.v("PairActivity", "onClick");
    switch (view.getId()) {
      case R.id.link:
        String url = app.getRemoteString("PAIR_LINK_URL", null);
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setData(Uri.parse(url));
        try {
          startActivity(viewIntent);
        } catch (ActivityNotFoundException e) {
          //no app on the device can open links
        }
        break;

      case R.id.pair:
        try {
          // parseInt rejects non-digits and values beyond int range, and the UI then stays
          // unchanged; "0421" parses to 421, so leading zeros are lost.
          int code = Integer.parseInt(codeInput.getText().toString());

          // The input is swapped for the progress bar before the work starts; the receiver
          // restores the input on failure.
          codeInput.setVisibility(View.GONE);
          pairButton.setVisibility(View.GONE);
          progressBar.setVisibility(View.VISIBLE);

          Intent intent = new Intent("com.renvezo.radiobox.Worker.ACTION_PAIR");
          intent.putExtra("com.renvezo.radiobox.Worker.KEY_PAIR_CODE", code);
          WorkService.startWork(this, intent);
        } catch (NumberFormatException ignore) {
          //not a number: nothing to pair
        }
        break;
    }
  }

  @Override
  public void afterTextChanged(Editable s) {
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count,
                                int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before,
                            int count) {
    // Any non-empty text enables the button; whether it is a number is checked only on click.
    boolean hasCode = !TextUtils.isEmpty(s);

    pairButton.setEnabled(hasCode);
    pairButton.setTextColor(hasCode ?
        ContextCompat.getColor(this, R.color.mainOrange) :
        defaultTextColor);
  }
}
