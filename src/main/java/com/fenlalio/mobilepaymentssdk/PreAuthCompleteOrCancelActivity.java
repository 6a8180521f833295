/*
 * Completes or cancels an existing pre-authorization for an order and returns the outcome to the
 * activity that launched this one. onCreate reads the order id, amount and cancellation flag from
 * the launching intent and rejects unusable input. Otherwise it builds one IPC request, shows the
 * progress bar and sends it. Both listeners of either request end in finishWithResult, which hides
 * the progress bar, packs a result intent and finishes. Every exit sets RESULT_OK, so the caller
 * must read the status extra to tell success from failure.
 */
package com.fenlalio.mobilepaymentssdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class PreAuthCompleteOrCancelActivity extends AppCompatActivity implements View.OnClickListener {

    private String mOrderId;
    /**
     * Read with a default of 0, so a missing amount and an explicit zero look the same to the
     * checks below.
     */
    private float mAmount;
    private boolean mIsCancellation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blank);
        // init runs before validation, so the back button and the toolbar title are wired even
        // when the activity closes straight away.
        init();
        // Only completion needs an amount. Order "A1" with amount 0 and the cancellation flag set
        // passes this check; the same order without the flag is turned away with the
        // not-initialized status.
        if (mOrderId == null || mOrderId.isEmpty() || !MyPos.getInstance().isInitialized() || (!mIsCancellation && mAmount == 0f)) {
            Intent intent = new Intent();
            intent.putExtra(MyPos.INTENT_EXTRA_STATUS, MyPos.STATUS_INTERNAL_SDK_NOT_INITIALIZED);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            if (mIsCancellation) {
                cancelPreAuthorization();
            } else {
                completePreAuthorization();
            }
        }
    }

    private void init() {
        mOrderId = getIntent().getStringExtra(MyPos.INTENT_EXTRA_ORDER_ID);
        mAmount = getIntent().getFloatExtra(MyPos.INTENT_EXTRA_AMOUNT, 0);
        mIsCancellation = getIntent().getBooleanExtra(MyPos.INTENT_EXTRA_IS_PRE_AUTH_CANCELLATION, false);
        findViewById(R.id.back_button).setOnClickListener(this);
        ((TextView) findViewById(R.id.toolbar_title_text_view)).setText(getString(mIsCancellation ? R.string.preauthorization_cancellation : R.string.preauthorization_completion));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_button) {
            super.onBackPressed();
        }
    }

    private void cancelPreAuthorization() {
        // Stays visible until finishWithResult hides it from either listener callback.
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        IPCPreAuthCancellation preAuthCancellation = new IPCPreAuthCancellation();
        preAuthCancellation.setOrderId(mOrderId);
        preAuthCancellation.setOnCommandCompleteListener(new IPCPreAuthCancellation.OnCommandCompleteListener() {
            @Override
            public void onCommandCompleted() {
                // Cancellation returns no amount, so the empty string keeps both amount and
                // currency out of the result intent.
                finishWithResult(MyPos.STATUS_SUCCESS, "");
            }

            @Override
            public void onError(int status) {
                finishWithResult(status, "");
            }
        });
        preAuthCancellation.sendRequest();
    }

    private void completePreAuthorization() {
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        IPCPreAuthCompletion preAuthCompletion = new IPCPreAuthCompletion();
        preAuthCompletion.setOrderId(mOrderId);
        // Completion sends the amount and the SDK-wide currency, while cancellation sends only the
        // order id.
        preAuthCompletion.setAmount(Utils.formatAmount(mAmount));
        preAuthCompletion.setCurrency(MyPos.getInstance().getCurrency());
        preAuthCompletion.setOnCommandCompleteListener(new IPCPreAuthCompletion.OnCommandCompleteListener() {
            @Override
            public void onCommandCompleted(String amount) {
                finishWithResult(MyPos.STATUS_SUCCESS, amount);
            }

            @Override
            public void onError(int status) {
                finishWithResult(status, "");
            }
        });
        preAuthCompletion.sendRequest();
    }

    private void finishWithResult(int status, String amount) {
        hideProgress();
        Intent result = new Intent();
        // The order id is echoed only on success. Amount and currency are added only when the
        // server returned a non-empty amount. If that string does not parse as a float, the error
        // is printed and the amount is left out, but the currency is still added.
        if (status == MyPos.STATUS_SUCCESS) {
            result.putExtra(MyPos.INTENT_EXTRA_ORDER_ID, mOrderId);
            if (!amount.isEmpty()) {
                try {
                    result.putExtra(MyPos.INTENT_EXTRA_AMOUNT, Float.valueOf(amount));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                result.putExtra(MyPos.INTENT_EXTRA_CURRENCY, MyPos.getInstance().getCurrency());
            }
        }
        result.putExtra(MyPos.INTENT_EXTRA_STATUS, status);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    private void hideProgress() {
        // Wrapped in runOnUiThread so the view change runs on the UI thread, whichever thread the
        // request listener calls from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
            }
        });
    }
}
