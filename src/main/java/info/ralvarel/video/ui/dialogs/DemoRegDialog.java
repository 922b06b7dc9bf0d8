/*
 * Shows a yes/no dialog. On yes, it removes the first account of the app's account type. When the
 * account manager reports back through run, it sets a flag in SettingsWrapper and restarts the app
 * from its launch activity. The positive button's handler is attached in onShow, replacing the
 * builder's listener, so the dialog stays open while removal is under way.
 */
package info.ralvarel.video.ui.dialogs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;

import info.ralvarel.video.R;
import info.ralvarel.video.data.MediaProviderMetaData;
import info.ralvarel.video.data.SettingsWrapper;

/**
 * Класс диалогового окна для регистрации устройства после демо режима
 *
 */
public class DemoRegDialog extends DialogFragment implements AccountManagerCallback {

    private AlertDialog mDialog;

    Intent mIntent;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(getString(R.string.demoreg_dialog_title));
        b.setMessage(getString(R.string.demoreg_dialog_message));
        b.setNegativeButton(getString(R.string.demoreg_dialog_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Empty placeholder: the real handler is set on the button in onShow, because a builder
        // listener is followed by an automatic dismiss.
        b.setPositiveButton(getString(R.string.demoreg_dialog_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        mDialog = b.create();
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The button exists only once the dialog is shown, so it is fetched here; a View
                // listener on it replaces the dismissing default handler.
                Button b = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mIntent = getActivity().getIntent();

                        AccountManager am = AccountManager.get(getActivity());
                        Account[] accs = am.getAccountsByType(MediaProviderMetaData.AUTHORITY);
                        Account acc = null;
                        // With no account of this type nothing is removed, run is never called and
                        // the dialog stays open.
                        if (accs != null && accs.length > 0) {
                            acc = accs[0];
                            // With a null handler, the callback run is posted to the main thread.
                            am.removeAccount(acc, DemoRegDialog.this, null);
                        }
                    }
                });
            }
        });
        return mDialog;
    }

    @Override
    public void run(AccountManagerFuture future) {
        SettingsWrapper.getInstance(getActivity()).setNedRegister(true);

        Intent i = getActivity().getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }
}
