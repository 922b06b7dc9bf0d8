/*
 * Sells access time through in-app billing and applies activation codes; both end in a server
 * call. A buy button stores its day count in mPendingDays and starts the billing flow. The billing
 * result comes back through onActivityResult to mPurchaseFinishedListener, which keeps the
 * Purchase and starts AccessTask with those days. AccessTask gets the account's auth token, calls
 * the server and, on success, stores the refreshed days left; only after that is a purchase
 * consumed. The code button runs the same task with 0 days and the typed code, and the non-null
 * code alone selects the code call.
 */
package info.ralvarel.video.ui.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import info.ralvarel.video.R;
import info.ralvarel.video.data.MediaProviderMetaData;
import info.ralvarel.video.data.SettingsWrapper;
import info.ralvarel.video.service.authorization.DiamondAuthUtils;
import info.ralvarel.video.service.purchase.IabHelper;
import info.ralvarel.video.service.purchase.IabResult;
import info.ralvarel.video.service.purchase.Purchase;
import info.ralvarel.video.service.syncronization.ApiConstants;
import info.ralvarel.video.service.syncronization.synchelper.AccessSyncHelper;

/**
 * Buys 3 or 6 months of access through in-app billing, or applies an activation code; either is
 * registered with the server, after which the days left are fetched again.
 */
public class PurchActivity extends Activity {

    /**
     * Each product id is paired with a day count in onCreate; the days, not the product id, are
     * what AccessTask sends to the server.
     */
    static final String SKU_3M = "access_3m";
    static final String SKU_6M = "access_6m";
    static final int DAYS_3M = 90;
    static final int DAYS_6M = 180;

    /**
     * Request code handed to the billing flow; any activity result mHelper does not claim is
     * passed on to the superclass.
     */
    static final int RC_REQUEST = 10001;

    IabHelper mHelper;

    private EditText mCodeEdit;
    private View mBuy3;
    private View mBuy6;

    /**
     * Days of the purchase flow in progress, registered with the server once it finishes.
     */
    private int mPendingDays;
    /**
     * Purchase waiting for the server's confirmation, kept so onPostExecute can consume it; set to
     * null again once consumption finishes.
     */
    private Purchase mPurchase;

    public static void start(Activity from) {
        Intent intent = new Intent();
        intent.setClass(from, PurchActivity.class);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resource flag that can differ per configuration; when it is true the screen is locked
        // upright.
        if (getResources().getBoolean(R.bool.lockvertical)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.screen_purch);

        mCodeEdit = (EditText) findViewById(R.id.codeEdit);
        mBuy3 = findViewById(R.id.buy3);
        mBuy6 = findViewById(R.id.buy6);

        mBuy3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buy(SKU_3M, DAYS_3M);
            }
        });

        mBuy6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buy(SKU_6M, DAYS_6M);
            }
        });

        findViewById(R.id.code_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a code made only of spaces counts as empty and never reaches the
                // server.
                String code = mCodeEdit.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    Toast.makeText(PurchActivity.this, R.string.purch_code_empty, Toast.LENGTH_SHORT).show();
                } else {
                    // The 0 days are ignored on this path: with a non-null code AccessTask calls
                    // extendAccessCode.
                    new AccessTask(0, code).execute();
                }
            }
        });

        mHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        // Setup reports back asynchronously; the buy buttons start enabled and are turned off only
        // if setup fails.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // Without billing only the code can be applied.
                if (!result.isSuccess()) {
                    mBuy3.setEnabled(false);
                    mBuy6.setEnabled(false);
                }
            }
        });
    }

    private void buy(String sku, int days) {
        // Saved before the flow starts because the finish listener receives only the Purchase, not
        // the days.
        mPendingDays = days;
        mHelper.launchPurchaseFlow(this, sku, RC_REQUEST, mPurchaseFinishedListener, "");
    }

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                Toast.makeText(PurchActivity.this, R.string.purchases_error, Toast.LENGTH_SHORT).show();
            } else {
                // The purchase is not consumed here; it stays owned until the server has confirmed
                // the extension in AccessTask.
                mPurchase = purchase;
                new AccessTask(mPendingDays, null).execute();
            }
        }
    };

    /**
     * The purchase is consumed only once the server has registered it, so it can be bought again.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            mPurchase = null;
            Toast.makeText(PurchActivity.this, R.string.purchases_ok, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow just closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Registers bought days (code null) or applies a code with the server; on success the days
     * left are fetched and stored. The result is the server's code, -1 when there is no account,
     * no token or no answer.
     */
    class AccessTask extends AsyncTask<Void, Void, Integer> {

        private final int mDays;
        private final String mCode;

        AccessTask(int days, String code) {
            mDays = days;
            mCode = code;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Stays -1 when there is no account or no token, so onPostExecute treats that like any
            // failed server answer.
            int result = -1;
            Account acc = DiamondAuthUtils.getCurrentAccount(PurchActivity.this);
            String pass = null;
            if (acc != null) {
                try {
                    // May contact the authenticator and the network, which is why it runs only
                    // here, off the main thread; true asks the framework to notify the user if
                    // they must sign in again.
                    pass = AccountManager.get(PurchActivity.this).blockingGetAuthToken(acc,
                            MediaProviderMetaData.AUTHORITY, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (pass != null) {
                AccessSyncHelper helper = new AccessSyncHelper(getApplicationContext(), acc.name, pass);
                result = mCode == null ? helper.extendAccess(mDays) : helper.extendAccessCode(mCode);
                if (result == ApiConstants.ERROR_CODE_OK) {
                    // A negative count is not stored, so the previously saved days remain.
                    int days = helper.getDaysLeft();
                    if (days >= 0) {
                        SettingsWrapper.getInstance(getApplicationContext()).setDays(days);
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A null code marks the purchase path, where mPurchase was set before this task
            // started.
            if (mCode == null) {
                if (result == ApiConstants.ERROR_CODE_OK) {
                    mHelper.consumeAsync(mPurchase, mConsumeFinishedListener);
                } else {
                    // Paid, but the server did not extend the access.
                    Toast.makeText(PurchActivity.this, R.string.purchases_unsync, Toast.LENGTH_LONG).show();
                }
            } else if (result == ApiConstants.ERROR_CODE_OK) {
                Toast.makeText(PurchActivity.this, R.string.purchases_ok, Toast.LENGTH_SHORT).show();
            } else if (result == ApiConstants.ERROR_CODE_CODE_IS_USED) {
                Toast.makeText(PurchActivity.this, R.string.purchases_used_code, Toast.LENGTH_SHORT).show();
            } else {
                // Every other answer, including -1 for no account, token or reply, is reported as
                // a wrong code.
                Toast.makeText(PurchActivity.this, R.string.purchases_wrong_code, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
