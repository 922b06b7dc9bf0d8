package info.ralvarel.video.service.syncronization.synchelper;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;

import info.ralvarel.video.data.MediaProviderMetaData;
import info.ralvarel.video.data.SettingsWrapper;
import info.ralvarel.video.service.pojo.AudioItem;
import info.ralvarel.video.service.pojo.MediaItem;
import info.ralvarel.video.service.pojo.Tag;
import info.ralvarel.video.service.syncronization.HttpDataProvider;
import info.ralvarel.video.service.syncronization.exception.ApiAuthException;
import info.ralvarel.video.service.syncronization.exception.ApiHttpException;
import info.ralvarel.video.service.syncronization.exception.ApiIOException;
import info.ralvarel.video.service.syncronization.exception.ApiParseException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper for synchronization with  remote service
 */
public class MediaSyncHelper extends SyncHelper {
    /**
     * Constructor
     *
     * @param context application context
     * @param login for login
     * @param password for password
     */
    public MediaSyncHelper(Context context, String login, String password) {
        mContext = context;
        this.login = login;
        this.password = password;
    }

    /**
     * Method for get locales
     */
    public void localesRequest() {
        List<NameValuePair> params = new ArrayList<>();
        updateCredentials(params);

        // Asks for one page of at most 100 languages, so any beyond that are never fetched.
        params.add(new BasicNameValuePair("limit",  "100"));
        params.add(new BasicNameValuePair("offset", "0"));

        try {
            String result = HttpDataProvider.executeRequest("language/list", params);
            JSONArray resultJSON = null;
            try {
                resultJSON = new JSONArray(result);

                Set<String> langs = new HashSet<>();
                for (int i = 0; i < resultJSON.length(); i++) {
                    String langCode = resultJSON.getJSONObject(i).getString("languageSymbol");
                    langs.add(langCode);
                }
                // An empty or failed reply keeps the stored locales instead of clearing them.
                if (langs.size() > 0) {
                    SettingsWrapper.getInstance(mContext).setSupportedLocales(langs);
                }
            } catch (JSONException jEx) { }
        } catch (Exception e) { }
    }

    /**
     * Method call video count
     *
     * @return count
     * @throws RemoteException      remote exception
     * @throws ApiHttpException     HTTP exception
     * @throws ApiIOException       if IO related exception
     * @throws ApiParseException    parsing exception
     * @throws ApiAuthException     unauthorized exception
     */
    public int requestMediaCount()
            throws RemoteException, ApiHttpException, ApiIOException, ApiParseException, ApiAuthException {
        // A missing or unreadable "count" returns 0, the same as an empty catalogue; transport
        // errors are thrown instead.
        int result = 0;

        List<NameValuePair> params = new ArrayList<>();
        updateCredentialsLocale(params);
        String response = HttpDataProvider.executeRequest("media/video/count", params);
        try {
            final JSONObject jsonObject = new JSONObject(response);
            result = jsonObject.getInt("count");
        } catch (JSONException jEx) { }

        return result;
    }

    /**
     * Method call audio count
     *
     * @return count
     * @throws RemoteException      remote exception
     * @throws ApiHttpException     HTTP exception
     * @throws ApiIOException       if IO related exception
     * @throws ApiParseException    parsing exception
     * @throws ApiAuthException     unauthorized exception
     */
    public int requestAudioCount()
            throws RemoteException, ApiHttpException, ApiIOException, ApiParseException, ApiAuthException {
        // A missing or unreadable "count" returns 0, the same as an empty catalogue; transport
        // errors are thrown instead.
        int result = 0;

        List<NameValuePair> params = new ArrayList<>();
        updateCredentialsLocale(params);
        String response = HttpDataProvider.executeRequest("/media/audio/count", params);
        try {
            final JSONObject jsonObject = new JSONObject(response);
            result = jsonObject.getInt("count");
        } catch (JSONException jEx) { }

        return result;
    }

    /**
     * Method call video list
     *
     * @param offset         set up offset
     * @param count          set up limit
     * @throws RemoteException   remote exception
     * @throws ApiHttpException  HTTP exception
     * @throws ApiIOException    if IO related exception
     * @throws ApiParseException parsing exception
     * @throws ApiAuthException  unauthorized exception
     */
    public void requestMediaInitial(int offset, int count)
            throws RemoteException, ApiHttpException, ApiIOException, ApiParseException, ApiAuthException {
        String offsetS = String.valueOf(offset);
        String countS = String.valueOf(count);

        List<NameValuePair> params = new ArrayList<>();
        updateCredentialsLocale(params);
        params.add(new BasicNameValuePair("offset", offsetS));
        params.add(new BasicNameValuePair("limit",  countS));
        String result = HttpDataProvider.executeRequest("media/video/list", params);
        parseMediaInitialResult(result);
    }

    /**
     * Method call audio list
     *
     * @param offset         set up offset
     * @param count          set up limit
     * @throws RemoteException   remote exception
     * @throws ApiHttpException  HTTP exception
     * @throws ApiIOException    if IO related exception
     * @throws ApiParseException parsing exception
     * @throws ApiAuthException  unauthorized exception
     */
    public void requestAudioInitial(int offset, int count)
            throws RemoteException, ApiHttpException, ApiIOException, ApiParseException, ApiAuthException {
        String offsetS = String.valueOf(offset);
        String countS = String.valueOf(count);

        List<NameValuePair> params = new ArrayList<>();
        // Audio requests send only email and password, not the locale that the video requests add.
        params.add(new BasicNameValuePair("email",  login));
        params.add(new BasicNameValuePair("password",  password));
        params.add(new BasicNameValuePair("offset", offsetS));
        params.add(new BasicNameValuePair("limit",  countS));
        String result = HttpDataProvider.executeRequest("/media/audio/list", params);
        parseAudioInitialResult(result);
    }

    /**
     * Method call update video list
     *
     * @param offset         set up offset
     * @param count          set up limit
     * @throws RemoteException   remote exception
     * @throws ApiHttpException  HTTP exception
     * @throws ApiIOException    if IO related exception
     * @throws ApiParseException parsing exception
     * @throws ApiAuthException  unauthorized exception
     */
    public void requestMediaUpdate(int offset, int count)
            throws RemoteException, ApiHttpException, ApiIOException, ApiParseException, ApiAuthException {
        String offsetS = String.valueOf(offset);
        String countS = String.valueOf(count);

        List<NameValuePair> params = new ArrayList<>();
        updateCredentialsLocale(params);
        params.add(new BasicNameValuePair("offset", offsetS));
        params.add(new BasicNameValuePair("limit",  countS));
        // The listHash reply is compared against stored rows, and full details are fetched only
        // for new or changed items.
        String result = HttpDataProvider.executeRequest("media/video/listHash", params);
        parseMediaUpdateResult(result);
    }

    /**
     * Method call update audio list
     *
     * @param offset         set up offset
     * @param count          set up limit
     * @throws RemoteException   remote exception
     * @throws ApiHttpException  HTTP exception
     * @throws ApiIOException    if IO related exception
     * @throws ApiParseException parsing exception
     * @throws ApiAuthException  unauthorized exception
     */
    public void requestAudioUpdate(int offset, int count)
            throws RemoteException, ApiHttpException, ApiIOException, ApiParseException, ApiAuthException {
        String offsetS = String.valueOf(offset);
        String countS = String.valueOf(count);

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("email",  login));
        params.add(new BasicNameValuePair("password",  password));
        params.add(new BasicNameValuePair("offset", offsetS));
        params.add(new BasicNameValuePair("limit",  countS));
        String result = HttpDataProvider.executeRequest("/media/audio/listHash", params);
        parseAudioUpdateResult(result);
    }

    /**
     * Retrieve and parse resString as video list
     *
     * @param resString target string
     * @throws ApiAuthException  incorrect login/password
     * @throws ApiParseException unable to parse string
     */
    private void parseMediaInitialResult(String resString) throws ApiAuthException, ApiParseException {
        // An empty reply is treated as nothing to sync and inserts nothing.
        if (resString == null || TextUtils.isEmpty(resString)) {
            return;
        }

        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(resString);
        } catch (JSONException e) {
            // If the reply is not an array and isErrors returns false, there is no list to read
            // and the reply is a parse error.
            if (SyncApiHelper.isErrors(resString)) { return; }
            throw new ApiParseException(e);
        }

        ContentValues[] mediaValues = new ContentValues[jsonArray.length()];

        List<ContentValues> tagList = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject obj = jsonArray.getJSONObject(i);
                MediaItem item = MediaItem.getFromJson(obj);

                // An element that fails to parse leaves a null entry in this array, which is still
                // passed to bulkInsert.
                mediaValues[i] = item.getContentValues();

                String tagString = obj.getString("tags");

                // Tags look like a bracketed list; substring drops the first char and the last
                // two. The "tags" value of [a,b]" becomes a,b.
                if (!TextUtils.isEmpty(tagString) && tagString.length() >= 3) {
                    String[] tagsAr = tagString.substring(1, tagString.length() - 2).split(",");
                    for (int j = 0; j < tagsAr.length; j++) {
                        Tag tag = new Tag(item.getId(), tagsAr[j]);
                        tagList.add(tag.getContentValues());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Video rows are inserted before their tags, so the tags refer to ids that already exist.
        mContext.getContentResolver().bulkInsert(MediaProviderMetaData.MEDIA_URI, mediaValues);

        mContext.getContentResolver()
                .bulkInsert(MediaProviderMetaData.TAGS_URI, tagList.toArray(new ContentValues[tagList.size()]));
    }

    /**
     * Retrieve and parse resString as audio list
     *
     * @param resString target string
     * @throws ApiAuthException  incorrect login/password
     * @throws ApiParseException unable to parse string
     */
    private void parseAudioInitialResult(String resString) throws ApiAuthException, ApiParseException {
        if (resString == null || TextUtils.isEmpty(resString)) {
            return;
        }

        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(resString);
        } catch (JSONException e) {
            if (SyncApiHelper.isErrors(resString)) { return; }
            throw new ApiParseException(e);
        }

        // An element that fails to parse leaves a null entry in this array, which is still passed
        // to bulkInsert.
        ContentValues[] audioValues = new ContentValues[jsonArray.length()];

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject obj = jsonArray.getJSONObject(i);
                AudioItem item = AudioItem.getFromJson(obj);
                audioValues[i] = item.getContentValues();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        mContext.getContentResolver().bulkInsert(MediaProviderMetaData.AUDIO_URI, audioValues);
    }

    /**
     * Retrieve and parse resString as video update list
     *
     * @param resString target string
     * @throws ApiAuthException  incorrect login/password
     * @throws ApiParseException unable to parse string
     */
    private void parseMediaUpdateResult(String resString) throws ApiAuthException, ApiParseException {
        if (resString == null || TextUtils.isEmpty(resString)) {
            return;
        }

        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(resString);
        } catch (JSONException e) {
            if (SyncApiHelper.isErrors(resString)) { return; }
            throw new ApiParseException(e);
        }

        ArrayList<ContentProviderOperation> opList =
                new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject obj = jsonArray.getJSONObject(i);
                MediaItem item = MediaItem.getFromJson(obj);

                // The stored row decides the path: none means insert from the detail request, a
                // different row means refresh it.
                MediaItem old = getExistingItem(item);
                if (old == null) {
                    // new item
                    updateMediaItem(item.getId(), true);
                } else if (!old.equals(item)) { // changed item
                    updateMediaItem(old.getId(), false);
                }
                // Rating and visit count are updated for every listed item, even unchanged ones,
                // because the equality check may not cover them.
                ContentValues cv = new ContentValues();
                cv.put("rating", item.getRating());
                cv.put("visitcount", item.getVisitCount());

                opList.add(ContentProviderOperation
                        .newUpdate(ContentUris.withAppendedId(MediaProviderMetaData.MEDIA_URI, item.getId()))
                        .withValues(cv)
                        .build());
            } catch (JSONException e) {
            } catch (ApiIOException e) {
                e.printStackTrace();
            } catch (ApiHttpException e) {
                e.printStackTrace();
            }
        }
        try {
            // All rating updates go in one batch on the provider authority, rather than one call
            // per item.
            mContext.getContentResolver().applyBatch(MediaProviderMetaData.AUTHORITY, opList);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        // Observers are notified even if the batch failed, since the detail inserts above may
        // already have changed rows.
        mContext.getContentResolver().notifyChange(MediaProviderMetaData.MEDIA_URI, null);
    }

    /**
     * Retrieve and parse resString as audio update list
     *
     * @param resString target string
     * @throws ApiAuthException  incorrect login/password
     * @throws ApiParseException unable to parse string
     */
    private void parseAudioUpdateResult(String resString) throws ApiAuthException, ApiParseException {
        if (resString == null || TextUtils.isEmpty(resString)) {
            return;
        }

        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(resString);
        } catch (JSONException e) {
            if (SyncApiHelper.isErrors(resString)) { return; }
            throw new ApiParseException(e);
        }

        ArrayList<ContentProviderOperation> opList =
                new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject obj = jsonArray.getJSONObject(i);
                AudioItem item = AudioItem.getFromJson(obj);

                AudioItem old = getExistingItemAudio(item);
                if (old == null) {
                    // new item
                    updateAudioItem(item.getId(), true);
                } else if (!old.equals(item)) { // changed item
                    updateAudioItem(old.getId(), false);
                }
                ContentValues cv = new ContentValues();
                cv.put("rating", item.getRating());
                cv.put("visitcount", item.getVisitCount());

                // The paid flag is refreshed on every update, so a purchase shows up without a
                // detail refetch.
                if (item.isPaid()) {
                    cv.put("ispaid", 1);
                } else {
                    cv.put("ispaid", 0);
                }

                opList.add(ContentProviderOperation
                        .newUpdate(ContentUris.withAppendedId(MediaProviderMetaData.AUDIO_URI, item.getId()))
                        .withValues(cv)
                        .build());
            } catch (JSONException e) {
            } catch (ApiIOException e) {
                e.printStackTrace();
            } catch (ApiHttpException e) {
                e.printStackTrace();
            }
        }
        try {
            mContext.getContentResolver().applyBatch(MediaProviderMetaData.AUTHORITY, opList);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        // Observers are notified even if the batch failed, since the detail inserts above may
        // already have changed rows.
        mContext.getContentResolver().notifyChange(MediaProviderMetaData.AUDIO_URI, null);
    }

    /**
     * Return an existing item from local storage.
     * Tries to discover item using id provided.
     *
     * @param item - item to check
     * @return MediaItem object
     */
    private MediaItem getExistingItem(MediaItem item) {
        // Looks the item up by id only; a null return means no local row and sends the caller down
        // the insert path.
        Cursor cursor = mContext.getContentResolver().query(
                ContentUris.withAppendedId(MediaProviderMetaData.MEDIA_URI, item.getId()),
                null, null, null, null);
        MediaItem old = null;
        try {
            // Only the first row is read; the cursor is closed in every case.
            if (cursor.moveToFirst()) { old = MediaItem.getFromCursor(cursor); }
        } finally {
            cursor.close();
        }

        return old;
    }

    /**
     * Return an existing item from local storage audio.
     * Tries to discover item using id provided.
     *
     * @param item - item to check
     * @return AudioItem object
     */
    private AudioItem getExistingItemAudio(AudioItem item) {
        Cursor cursor = mContext.getContentResolver().query(
                ContentUris.withAppendedId(MediaProviderMetaData.AUDIO_URI, item.getId()),
                null, null, null, null);
        AudioItem old = null;
        try {
            // Only the first row is read; the cursor is closed in every case.
            if (cursor.moveToFirst()) { old = AudioItem.getFromCursor(cursor); }
        } finally {
            cursor.close();
        }

        return old;
    }

    /**
     * Updates a video on local database
     *
     * @param id video id
     * @param insert insert boolean true/false
     * @throws ApiHttpException  HTTP exception
     * @throws ApiIOException    if IO related exception
     * @throws ApiParseException parsing exception
     * @throws ApiAuthException  unauthorized exception
     */
    public void updateMediaItem(long id, boolean insert)
            throws ApiHttpException, ApiIOException, ApiAuthException, ApiParseException {
        List<NameValuePair> params = new ArrayList<>();
        updateCredentialsLocale(params);

        params.add(new BasicNameValuePair("videoId", String.valueOf(id)));

        String result = HttpDataProvider.executeRequest("media/video/detail", params);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(result);
        } catch (JSONException e) {
            // If the reply is not an object and isErrors returns false, jsonObject stays null and
            // the next step fails.
            if (SyncApiHelper.isErrors(result)) { return; }
        }

        try {
            MediaItem item = MediaItem.getFromJson(jsonObject, id);

            if (insert) {
                mContext.getContentResolver().insert(MediaProviderMetaData.MEDIA_URI, item.getContentValues());
            } else {
                mContext.getContentResolver().update(ContentUris
                                .withAppendedId(MediaProviderMetaData.MEDIA_URI, id),
                        item.getContentValues(), null, null);
            }

            if (jsonObject.has("tags")) {
                String tagString = jsonObject.getString("tags");

                // The reply's tags replace the ones stored for a changed item.
                mContext.getContentResolver().delete(ContentUris.withAppendedId(MediaProviderMetaData.TAGS_URI, id), null, null);
                if (!TextUtils.isEmpty(tagString)) {
                    // The detail tags are split as they are, with no brackets stripped, unlike the
                    // list reply.
                    String[] tagsAr = tagString.split(",");
                    parseTags(id, tagsAr);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates a audio on local database
     *
     * @param id audio id
     * @param insert insert boolean true/false
     * @throws ApiHttpException  HTTP exception
     * @throws ApiIOException    if IO related exception
     * @throws ApiParseException parsing exception
     * @throws ApiAuthException  unauthorized exception
     */
    public void updateAudioItem(long id, boolean insert)
            throws ApiHttpException, ApiIOException, ApiAuthException, ApiParseException {
        List<NameValuePair> params = new ArrayList<>();
        updateCredentialsLocale(params);

        params.add(new BasicNameValuePair("audioId", String.valueOf(id)));

        String result = HttpDataProvider.executeRequest("media/audio/detail", params);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(result);
        } catch (JSONException e) {
            if (SyncApiHelper.isErrors(result)) { return; }
        }

        try {
            AudioItem item = AudioItem.getFromJson(jsonObject, id);

            if (insert) {
                mContext.getContentResolver().insert(MediaProviderMetaData.AUDIO_URI, item.getContentValues());
            } else {
                mContext.getContentResolver().update(ContentUris
                                .withAppendedId(MediaProviderMetaData.AUDIO_URI, id),
                        item.getContentValues(), null, null);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts tags from array to local video db
     * @param mediaid video id
     * @param tags string array
     */
    public void parseTags(long mediaid, String[] tags) throws JSONException {
        // Each string becomes one tag row for mediaid; an empty array inserts nothing.
        ContentValues[] cvArray = new ContentValues[tags.length];

        for (int i = 0; i < tags.length; i++) {
            Tag tag = new Tag(mediaid, tags[i]);
            cvArray[i] = tag.getContentValues();
        }
        mContext.getContentResolver().bulkInsert(MediaProviderMetaData.TAGS_URI, cvArray);
    }

}
