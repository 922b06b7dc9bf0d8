/*
 * Sends a password restore request for the email given in the arguments and returns the helper's
 * string answer as the load result.
 */
package info.ralvarel.video.ui.loaders;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import info.ralvarel.video.service.syncronization.synchelper.AccessSyncHelper;

public class RestorePasswordLoader extends AsyncTaskLoader<String> {
    public static String KEY_EMAIL = "email";
    private String email;

    public RestorePasswordLoader(Context context, Bundle args) {
        super(context);
        // Null args leave email null, which is passed on unchanged.
        if (args != null) {
            email = args.getString(KEY_EMAIL);
        }
    }

    @Override
    public String loadInBackground() {
        return AccessSyncHelper.restoreRequest(getContext(), email);
    }
}
