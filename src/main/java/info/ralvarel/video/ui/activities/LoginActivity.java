/*
 * Subclasses supply the layout through initLayout and pass the typed credentials to handleLogin,
 * which starts a LoginTask that checks them with DiamondAuthUtils.userLogin off the main thread.
 * Only an OK result reaches finishLogin, which stores the account, hands the bundle to the waiting
 * authenticator response and opens MainActivity. Registration and password restore each run in a
 * dialog built from the options menu, with their server calls made in the background and the
 * answer shown as a toast. A settings flag can open the registration form once on creation.
 */
package info.ralvarel.video.ui.activities;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import info.ralvarel.video.R;
import info.ralvarel.video.data.MediaProviderMetaData;
import info.ralvarel.video.data.SettingsWrapper;
import info.ralvarel.video.service.authorization.DiamondAuthUtils;
import info.ralvarel.video.service.syncronization.synchelper.AccessSyncHelper;
import info.ralvarel.video.ui.loaders.RestorePasswordLoader;

/**
 * Base of the login screens: checks the credentials on the server, creates or updates the account
 * and hands the result back to the authenticator that started it. The menu opens the registration
 * and password restore forms.
 */
public abstract class LoginActivity extends AccountAuthenticatorActivity {

    /**
     * Account name handed in by the authenticator, null for a new login.
     */
    protected String mUsername;

    /**
     * Sets the content view and joins its views; run from onCreate.
     */
    protected abstract void initLayout();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before initLayout runs, so the subclass's layout code can already see the name.
        mUsername = getIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        initLayout();

        // Set by DemoRegDialog after it removed the demo account.
        SettingsWrapper settings = SettingsWrapper.getInstance(this);
        // The flag is cleared before the form opens, so a later onCreate of this screen does not
        // show the form again.
        if (settings.isNeedRegister()) {
            settings.setNedRegister(false);
            showRegisterForm();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login_main_actions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.register) {
            showRegisterForm();
            return true;
        } else if (id == R.id.forgotpass) {
            showRestoreForm();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks that both fields are filled, then logs in off the main thread.
     */
    protected void handleLogin(String user, String password) {
        // The user field is checked first, so with both fields empty only the e-mail message is
        // shown.
        if (TextUtils.isEmpty(user)) {
            showMessage(getString(R.string.login_message_enter_email));
        } else if (TextUtils.isEmpty(password)) {
            showMessage(getString(R.string.login_message_enter_password));
        } else {
            // Each call starts its own LoginTask, which reports back through onPostExecute on the
            // main thread.
            new LoginTask(user, password).execute();
        }
    }

    /**
     * Stores the account (only its password when it already exists), answers the authenticator's
     * response if there is one and opens the main screen.
     */
    private void finishLogin(String user, String password) {
        Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, user);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, MediaProviderMetaData.AUTHORITY);
        // The password is stored as the auth token, the same value
        // DiamondAuthenticator.getAuthToken hands out.
        intent.putExtra(AccountManager.KEY_AUTHTOKEN, password);

        // The account counts as existing only when a name of this account type equals user
        // exactly; String.equals is case sensitive.
        boolean newAcc = true;
        for (Account account : AccountManager.get(this).getAccountsByType(MediaProviderMetaData.AUTHORITY)) {
            if (account.name.equals(user)) {
                newAcc = false;
            }
        }
        // newAcc tells createAcount whether to add the account or only update the stored one.
        DiamondAuthUtils.createAcount(this, intent, newAcc);

        // AccountAuthenticatorActivity passes this bundle to the authenticator response when the
        // activity finishes, so it has to be set before finish runs below.
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        // The main screen is started before this one finishes, so the app carries on straight into
        // the content.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Registration form: every field must be filled and the e-mail well formed before the request
     * is sent; the server's answer is shown as a message.
     */
    private void showRegisterForm() {
        // The view has no parent because the dialog hosts it.
        View view = getLayoutInflater().inflate(R.layout.scren_register, null);
        final EditText firstNameEdit = (EditText) view.findViewById(R.id.firstNameEdit);
        final EditText lastNameEdit = (EditText) view.findViewById(R.id.lastNameEdit);
        final EditText emailEdit = (EditText) view.findViewById(R.id.emailEdit);
        final EditText passEdit = (EditText) view.findViewById(R.id.passEdit);
        // The dialog has no built-in buttons; the layout's own OK button closes it only when every
        // check passes, so a field error keeps the form open.
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();

        view.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String firstName = firstNameEdit.getText().toString();
                String lastName = lastNameEdit.getText().toString();
                String email = emailEdit.getText().toString();
                String password = passEdit.getText().toString();
                // Checks run in order and stop at the first failure, e.g. an empty first name
                // together with a bad e-mail marks only the first name field.
                if (TextUtils.isEmpty(firstName)) {
                    firstNameEdit.setError(getString(R.string.validate_name));
                } else if (TextUtils.isEmpty(lastName)) {
                    lastNameEdit.setError(getString(R.string.validate_lname));
                } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    emailEdit.setError(getString(R.string.validate_email));
                } else if (TextUtils.isEmpty(password)) {
                    passEdit.setError(getString(R.string.validate_pass));
                } else {
                    // The form closes before the request is sent, and the task's message shows as
                    // a toast afterwards.
                    dialog.dismiss();
                    new RegisterTask(email, password, firstName, lastName).execute();
                }
            }
        });
        dialog.show();
    }

    /**
     * Restore form: the e-mail goes to RestorePasswordLoader, whose message is shown.
     */
    private void showRestoreForm() {
        View view = getLayoutInflater().inflate(R.layout.screen_forgor_pass, null);
        final EditText emailEdit = (EditText) view.findViewById(R.id.emailEdit);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();

        view.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The e-mail is passed on as typed, with no check here; the loader's message tells
                // the user the outcome.
                dialog.dismiss();
                Bundle args = new Bundle();
                args.putString(RestorePasswordLoader.KEY_EMAIL, emailEdit.getText().toString());
                // This activity has no support loader manager, so the loader is run directly and
                // reports to its listener on the main thread.
                RestorePasswordLoader loader = new RestorePasswordLoader(LoginActivity.this, args);
                loader.registerListener(0, new Loader.OnLoadCompleteListener<String>() {
                    @Override
                    public void onLoadComplete(Loader<String> loader, String message) {
                        showMessage(message);
                    }
                });
                // startLoading puts the loader in its started state, and forceLoad then asks for a
                // fresh load whose result reaches the listener registered above.
                loader.startLoading();
                loader.forceLoad();
            }
        });
        dialog.show();
    }

    private void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * An inner class, so onPostExecute can call finishLogin and showMessage on this activity.
     */
    private class LoginTask extends AsyncTask<Void, Void, DiamondAuthUtils.LoginResult> {
        private final String mUser;
        private final String mPassword;

        LoginTask(String user, String password) {
            mUser = user;
            mPassword = password;
        }

        @Override
        protected DiamondAuthUtils.LoginResult doInBackground(Void... params) {
            return DiamondAuthUtils.userLogin(mUser, mPassword);
        }

        @Override
        protected void onPostExecute(DiamondAuthUtils.LoginResult result) {
            // Each of the three results leads to one action, and only OK stores the account and
            // leaves the screen.
            switch (result) {
                case OK:
                    finishLogin(mUser, mPassword);
                    break;
                case FAIL:
                    showMessage(getString(R.string.login_message_error));
                    break;
                case TIMEOUT:
                    showMessage(getString(R.string.inet_disabled));
                    break;
            }
        }
    }

    private class RegisterTask extends AsyncTask<Void, Void, String> {
        private final String mEmail;
        private final String mPassword;
        private final String mName;
        private final String mSurname;

        RegisterTask(String email, String password, String name, String surname) {
            mEmail = email;
            mPassword = password;
            mName = name;
            mSurname = surname;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs on the background thread; the application context is passed instead of the
            // activity.
            return AccessSyncHelper.registrationRequest(getApplicationContext(), mEmail, mPassword,
                    mName, mSurname);
        }

        @Override
        protected void onPostExecute(String message) {
            showMessage(message);
        }
    }
}
