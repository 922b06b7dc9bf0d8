/*
 * Sends account requests to the server through HttpDataProvider and turns the JSON replies into
 * messages or numbers. Registration, password recovery and audio purchase are static and take
 * credentials as arguments. The days-left, extension and promo-code calls use the context and
 * login set by the constructor, and start their parameters with the inherited
 * updateCredentialsLocale. Each method builds name-value pairs, sends them to one endpoint path
 * and reads fields of the reply. Request and JSON errors are caught, so callers get a failure
 * message or -1 instead of an exception.
 */
package info.ralvarel.video.service.syncronization.synchelper;

import android.content.Context;

import info.ralvarel.video.R;
import info.ralvarel.video.data.SettingsWrapper;
import info.ralvarel.video.service.syncronization.HttpDataProvider;
import info.ralvarel.video.service.syncronization.exception.ApiHttpException;
import info.ralvarel.video.service.syncronization.exception.ApiIOException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper for account related requests: registration, recovery and access
 */
public class AccessSyncHelper extends SyncHelper {

    /**
     * Constructor
     *
     * @param context application context
     * @param login for login
     * @param password for password
     */
    public AccessSyncHelper(Context context, String login, String password) {
        // getDaysLeft reads mContext for the locale and extendAccess hashes login; the static
        // methods never touch these fields.
        mContext = context;
        this.login = login;
        this.password = password;
    }

    /**
     * Method call user registration
     *
     * @param ctx     application context
     * @param uname   login
     * @param password password
     * @param name    name
     * @param surname surname name
     * @return string result parameter
     */
    public static String registrationRequest(Context ctx, String uname, String password, String name, String surname) {
        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("email", uname));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("name", name));
        params.add(new BasicNameValuePair("surname", surname));

        try {
            // executeRequest can only throw ApiHttpException or ApiIOException here, since this
            // method declares no checked exceptions; both are caught below and end at the failure
            // message.
            String result = HttpDataProvider.executeRequest("user/registration", params);
            JSONObject resultJSON = null;

            try {
                resultJSON = new JSONObject(result);
                // getInt throws JSONException when "code" is missing or not numeric, and the empty
                // catch lets that fall through to the failure message.
                int code = resultJSON.getInt("code");

                switch (code) {
                case 0:
                    // Only code 0 counts as success; any other value, such as 1, gives the failure
                    // text.
                    return ctx.getString(R.string.register_message_success);

                default:
                    return ctx.getString(R.string.register_message_fail);
                }
            } catch (JSONException jEx) { }
        } catch (ApiHttpException e) {
            e.printStackTrace();
        } catch (ApiIOException e) {
            e.printStackTrace();
        }

        return ctx.getString(R.string.register_message_fail);
    }

    /**
     * Method call password recovery
     *
     * @param ctx   application context
     * @param email email address
     * @return result message
     */
    public static String restoreRequest(Context ctx, String email) {
        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("email", email));

        try {
            String result = HttpDataProvider.executeRequest("user/passwordRecovery", params);
            try {
                // A reply without an integer "code", or with any code other than 0, ends at the
                // failure message below.
                if (new JSONObject(result).getInt("code") == 0) {
                    return ctx.getString(R.string.restore_message_ok);
                }
            } catch (JSONException jEx) { }
        } catch (ApiHttpException e) {
            e.printStackTrace();
        } catch (ApiIOException e) {
            e.printStackTrace();
        }

        return ctx.getString(R.string.restore_message_fail);
    }

    /**
     * Method call remind days left
     *
     * @return days left
     */
    public int getDaysLeft() {
        // Stays -1 when the request fails or "daysLeft" or "srvDate" is missing, because every
        // exception below is swallowed.
        int result = -1;
        List<NameValuePair> params = new ArrayList<>();

        updateCredentialsLocale(params);
        // The current locale is sent as "language" on top of the parameters from
        // updateCredentialsLocale.
        final String locale = SettingsWrapper.getInstance(mContext).getCurrentLocale();
        params.add(new BasicNameValuePair("language", locale));

        try {
            String resultString = HttpDataProvider.executeRequest("user/premiumAccess", params);
            JSONObject resultJSON = null;
            try {
                resultJSON = new JSONObject(resultString);
                long resDays = 0;
                long days = resultJSON.getLong("daysLeft");
                long serverDate = resultJSON.getLong("srvDate");
                if (days > 0) {
                    // Both fields are used as seconds: daysLeft 1,000,172,800 and srvDate
                    // 1,000,000,000 give 172,800 seconds, which the division below turns into 2
                    // days. An expiry in the past is clamped to 0, and a daysLeft of 0 or less
                    // skips this and also yields 0.
                    resDays = days - serverDate;
                    if (resDays < 0) { resDays = 0; }
                    // seconds to days
                    if (resDays > 0) { resDays /= 86400; }
                }
                // Integer division drops partial days, so 86,399 seconds left reports 0, the same
                // as an expired account.
                result = (int) resDays;
            } catch (JSONException jEx) { }
        } catch (Exception e) { }

        return result;
    }

    /**
     * Method call to extend the account validity date
     *
     * @param period account period
     * @return result code
     */
    public int extendAccess(int period) {
        int result = -1;

        List<NameValuePair> params = new ArrayList<>();
        updateCredentialsLocale(params);
        // The hash is computed before the try block, so an exception from md5 is not turned into
        // -1.
        String id = md5(login);
        params.add(new BasicNameValuePair("str", id));
        params.add(new BasicNameValuePair("days", String.valueOf(period)));
        // buyType is sent as 1 here and in buyAudio.
        params.add(new BasicNameValuePair("buyType", String.valueOf(1)));

        try {
            String resultString = HttpDataProvider.executeRequest("media/video/extendAccess", params);
            JSONObject resultJSON = null;
            try {
                resultJSON = new JSONObject(resultString);
                // The server's "code" is returned unchanged; -1 remains when the request or
                // parsing fails.
                result = resultJSON.getInt("code");
            } catch (JSONException jEx) { }
        } catch (Exception e) { }

        return result;
    }

    /**
     * Method call activate promo code
     *
     * @param promocode promocode
     * @return result code
     */
    public int extendAccessCode(String promocode) {
        int result = -1;

        List<NameValuePair> params = new ArrayList<>();
        updateCredentialsLocale(params);
        // The promo code is sent as "code" alongside the parameters from updateCredentialsLocale.
        params.add(new BasicNameValuePair("code", promocode));

        try {
            String resultString = HttpDataProvider.executeRequest("media/video/activationCode", params);
            JSONObject resultJSON = null;
            try {
                resultJSON = new JSONObject(resultString);
                result = resultJSON.getInt("code");
            } catch (JSONException jEx) { }
        } catch (Exception e) { }

        return result;
    }

    /**
     * Convert the source string to md5 format
     *
     * @param s source string
     * @return hash string in md5 format
     */
    public final static String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so the same non-ASCII login can hash
            // differently under another default charset.
            md.update(s.getBytes());
            byte messageDigest[] = md.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();

            for (byte value : messageDigest) {
                // Masking with 0xFF stops sign extension: byte -1 would otherwise give "ffffffff"
                // instead of "ff". The loop below pads single digits, so 0x0a becomes "0a".
                String h = Integer.toHexString(0xFF & value);

                while (h.length() < 2) h = "0" + h;

                hexString.append(h);
            }

            // A 16-byte MD5 digest yields 32 lowercase hex characters.
            return hexString.toString();

        } catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Method to buy an audio
     *
     * @param login    user's login
     * @param password user's password
     * @param id       audio id
     * @return result code
     */
    public static int buyAudio(String login, String password, long id) {
        int result = -1;

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("email", login));
        params.add(new BasicNameValuePair("password", password));

        // The hash comes from the login argument, not from a constructor field, because this
        // method is static.
        String idd = md5(login);

        params.add(new BasicNameValuePair("str", idd));
        params.add(new BasicNameValuePair("audioId", String.valueOf(id)));
        params.add(new BasicNameValuePair("buyType", String.valueOf(1)));

        try {
            String resultString = HttpDataProvider.executeRequest("media/audio/buy", params);
            JSONObject resultJSON = null;
            try {
                resultJSON = new JSONObject(resultString);
                result = resultJSON.getInt("code");
            } catch (JSONException jEx) { }
        } catch (Exception e) { }

        return result;
    }

}
