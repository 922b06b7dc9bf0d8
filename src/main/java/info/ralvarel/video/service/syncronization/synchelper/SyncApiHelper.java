/*
 * Pulls authors, author details and video playlists from the remote API and stores them through
 * the content resolver. Every request starts its parameters with the credentials and locale from
 * SyncHelper, sends them with HttpDataProvider and hands the body to a parser. List replies become
 * one ContentValues per element and go into a single bulkInsert, while the detail reply updates
 * one author row and notifies observers. The static helpers read the reply's "code" field so
 * callers can tell success from an error object.
 */
package info.ralvarel.video.service.syncronization.synchelper;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import info.ralvarel.video.data.MediaProviderMetaData;
import info.ralvarel.video.service.pojo.Author;
import info.ralvarel.video.service.pojo.Playlist;
import info.ralvarel.video.service.syncronization.HttpDataProvider;
import info.ralvarel.video.service.syncronization.exception.ApiAuthException;
import info.ralvarel.video.service.syncronization.exception.ApiHttpException;
import info.ralvarel.video.service.syncronization.exception.ApiIOException;
import info.ralvarel.video.service.syncronization.exception.ApiParseException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncApiHelper extends SyncHelper {

    public SyncApiHelper(Context context, String login, String password) {
        mContext = context;
        this.login = login;
        this.password = password;
    }

    public int requestAuthorsCount() throws RemoteException, ApiHttpException, ApiIOException,
            ApiParseException, ApiAuthException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        updateCredentialsLocale(params);
        String result = HttpDataProvider.executeRequest(
                "leaders/count", params);
        // Stays 0 when the body is not JSON or has no integer "count", because the JSONException
        // is swallowed, so a missing or unreadable count comes back as 0.
        int i = 0;
        try {
            i = new JSONObject(result).getInt("count");
        } catch (JSONException e) {
        }
        return i;
    }

    public void requestAuthors(final int offset, final int count) throws RemoteException,
            ApiHttpException, ApiIOException, ApiParseException, ApiAuthException {
        String offsetS = String.valueOf(offset);
        String countS = String.valueOf(count);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        updateCredentialsLocale(params);
        // Both values are sent as decimal strings under "offset" and "limit"; for example offset
        // 20 and count 10 go out as offset=20 and limit=10.
        params.add(new BasicNameValuePair("offset", offsetS));
        params.add(new BasicNameValuePair("limit", countS));
        String result = HttpDataProvider.executeRequest("leaders/list", params);
        parseAuthorsResult(result);
    }

    public void requestPlaylists() throws RemoteException, ApiHttpException,
            ApiIOException, ApiParseException, ApiAuthException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        updateCredentialsLocale(params);
        String result = HttpDataProvider
                .executeRequest("media/video/typeList", params);
        parsePlaylistResult(result);
    }

    public void requestAuthorDetail(final long authorId) throws RemoteException,
            ApiHttpException, ApiIOException,
            ApiParseException, ApiAuthException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        updateCredentialsLocale(params);
        params.add(new BasicNameValuePair("authorId", String.valueOf(authorId)));
        String result = HttpDataProvider.executeRequest("leaders/detail",
                params);
        // A detail reply without a "text" string is only logged; the author row is left unchanged
        // and no exception reaches the caller.
        try {
            parseAuthorDetailResult(result, authorId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the reply's "text" as the description of the author whose id is appended to
     * AUTHORS_URI, then calls notifyChange on that same URI so observers registered on it are told
     * of the change.
     */
    private void parseAuthorDetailResult(final String jsonString,
                                         final long authorId) throws JSONException {
        String fullText = new JSONObject(jsonString).getString("text");
        ContentValues cv = new ContentValues();
        cv.put("description",
                fullText);
        mContext.getContentResolver().update(
                ContentUris.withAppendedId(MediaProviderMetaData.AUTHORS_URI,
                        authorId),
                cv, null, null);
        mContext.getContentResolver()
                .notifyChange(
                        ContentUris.withAppendedId(MediaProviderMetaData.AUTHORS_URI,
                                authorId), null);
    }

    /**
     * Returns true only for code 0; any other code gives false, and a body that is not a JSON
     * object or lacks "code" throws JSONException.
     */
    public static boolean parseAuthResponse(final String jsonString) throws JSONException {
        JSONObject resultObject = new JSONObject(jsonString);
        int code = resultObject.getInt("code");
        return code == 0 ? true : false;
    }

    /**
     * Treats only positive codes as errors: {"code":3} gives true, {"code":0} or a negative code
     * gives false, and a body that can't be read as an object with an integer "code" also gives
     * true.
     */
    public static boolean isErrors(final String jsonString) {
        try {
            JSONObject resultObject = new JSONObject(jsonString);
            int code = resultObject.getInt("code");
            return code > 0 ? true : false;
        } catch (JSONException e) {
        }
        return true;
    }

    private void parsePlaylistResult(final String resString)
            throws ApiAuthException,
            ApiParseException {
        // A null or empty body is taken as nothing to store and returns without touching the
        // provider.
        if ((resString == null || TextUtils.isEmpty(resString))) {
            return;
        }
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(resString);
        } catch (JSONException e1) {
            // A body that is not a JSON array is expected to be an error object; when isErrors
            // says otherwise, there is no list to read and the reply is a parse error.
            if (isErrors(resString)) {
                return;
            }
            throw new ApiParseException(e1);
        }
        // The array is sized to the reply, one slot per element; an element that fails to parse is
        // passed over without an exception and its slot is left unset, and all slots go to the
        // provider in one bulkInsert call.
        ContentValues[] cv = new ContentValues[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject listJSONObject = jsonArray.getJSONObject(i);
                Playlist playList = Playlist.getFromJson(listJSONObject);
                cv[i] = playList.getContentValues();
            } catch (JSONException e) {
            }
        }
        mContext.getContentResolver().bulkInsert(MediaProviderMetaData.PLAYLISTS_URI, cv);
    }

    /**
     * Mirrors parsePlaylistResult for the author list: the same empty-body, error-object and
     * per-element handling, with Author rows bulk-inserted under AUTHORS_URI.
     */
    private void parseAuthorsResult(final String resString)
            throws ApiAuthException,
            ApiParseException {
        if ((resString == null || TextUtils.isEmpty(resString))) {
            return;
        }
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(resString);
        } catch (JSONException e1) {
            if (isErrors(resString)) {
                return;
            }
            throw new ApiParseException(e1);
        }
        ContentValues[] cv = new ContentValues[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject listJSONObject = jsonArray.getJSONObject(i);
                Author author = Author.getFromJson(listJSONObject);
                cv[i] = author.getContentValues();
            } catch (JSONException e) {
            }
        }
        mContext.getContentResolver().bulkInsert(MediaProviderMetaData.AUTHORS_URI, cv);
    }
}
