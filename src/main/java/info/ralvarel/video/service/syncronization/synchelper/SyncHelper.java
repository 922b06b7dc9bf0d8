/*
 * Holds the context and account credentials shared by the API helpers and builds their common
 * request parameters; subclass constructors set all three fields before any request.
 */
package info.ralvarel.video.service.syncronization.synchelper;

import android.content.Context;

import info.ralvarel.video.data.SettingsWrapper;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public abstract class SyncHelper {

    protected Context mContext;
    protected String login;
    protected String password;

    /**
     * Appends email, password and, under "language", the current locale, in that order; mContext
     * must be set because the locale comes from SettingsWrapper.
     */
    protected void updateCredentialsLocale(List<NameValuePair> params) {
        params.add(new BasicNameValuePair("email", login));
        params.add(new BasicNameValuePair("password", password));
        String locale = SettingsWrapper.getInstance(mContext).getCurrentLocale();
        params.add(new BasicNameValuePair("language", locale));
    }

    protected void updateCredentials(List<NameValuePair> params) {
        params.add(new BasicNameValuePair("email", login));
        params.add(new BasicNameValuePair("password", password));
    }
}
