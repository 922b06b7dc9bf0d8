/*
 * Reads and casts ratings for video and audio items through the remote API and mirrors the answers
 * into the local content provider. Each call builds a parameter list that starts with the
 * credentials and locale from SyncHelper, adds the item id, sends it through HttpDataProvider and
 * parses the JSON reply. The set methods post a plus or minus vote, check the reply code, then
 * call the matching get method so the stored rating and visit count are refreshed before the item
 * is marked as voted.
 */
package info.ralvarel.video.service.syncronization.synchelper;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

import info.ralvarel.video.data.MediaProviderMetaData;
import info.ralvarel.video.service.syncronization.HttpDataProvider;
import info.ralvarel.video.service.syncronization.exception.ApiHttpException;
import info.ralvarel.video.service.syncronization.exception.ApiIOException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RatingApiHelper extends SyncHelper {

    public RatingApiHelper(Context context, String login, String password) {
        mContext = context;
        this.login = login;
        this.password = password;
    }

    /**
     * Fetches the current rating and visit count of one video; the reply's "visits" value is
     * stored in the "visitcount" column next to "rating", in the row whose id is appended to
     * MEDIA_URI. A reply missing either key throws JSONException before anything is written, and
     * only the rating is returned.
     */
    public int getRating(final long mediaId) throws ApiHttpException, ApiIOException,
            JSONException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        updateCredentialsLocale(params);
        params.add(new BasicNameValuePair("videoId", String
                .valueOf(mediaId)));
        String result = HttpDataProvider.executeRequest("media/video/rating",
                params);
        JSONObject resultJSON = new JSONObject(result);
        int rating = resultJSON.getInt("rating");
        int vcount = resultJSON.getInt("visits");
        ContentValues cv = new ContentValues();
        cv.put("rating", rating);
        cv.put("visitcount", vcount);
        mContext.getContentResolver().update(
                ContentUris.withAppendedId(
                        MediaProviderMetaData.MEDIA_URI, mediaId), cv,
                null, null);
        return rating;
    }

    /**
     * Same flow as getRating, but sends "audioId" to the audio endpoint and updates the row under
     * AUDIO_URI.
     */
    public int getRatingAudio(final long mediaId) throws ApiHttpException, ApiIOException,
            JSONException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        updateCredentialsLocale(params);
        params.add(new BasicNameValuePair("audioId", String.valueOf(mediaId)));
        String result = HttpDataProvider.executeRequest("media/audio/rating",
                params);
        JSONObject resultJSON = new JSONObject(result);
        int rating = resultJSON.getInt("rating");
        int vcount = resultJSON.getInt("visits");
        ContentValues cv = new ContentValues();
        cv.put("rating", rating);
        cv.put("visitcount", vcount);
        mContext.getContentResolver().update(
                ContentUris.withAppendedId(
                        MediaProviderMetaData.AUDIO_URI, mediaId), cv, null,
                null);
        return rating;
    }

    public int setRating(final long mediaId, byte rating)
            throws ApiHttpException, ApiIOException, JSONException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        updateCredentialsLocale(params);
        params.add(new BasicNameValuePair("videoId", String
                .valueOf(mediaId)));
        String methodName;
        // Only the sign of rating picks the endpoint: 1 maps to ratingplus, while 0 or -1 both map
        // to ratingminus.
        if (rating > 0) {
            methodName = "media/video/ratingplus";
        } else {
            methodName = "media/video/ratingminus";
        }
        String result = HttpDataProvider.executeRequest(methodName,
                params);
        JSONObject resultJSON = new JSONObject(result);
        int code = resultJSON.getInt("code");
        // Any non-zero code stops here with ApiIOException, so neither the refresh nor the
        // myrating flag happens for a rejected vote.
        if (code != 0)
            throw new ApiIOException(code, "Error request");
        // A second request re-reads the totals; getRating also writes rating and visitcount, so
        // the returned total matches the stored row. If that request throws, myrating is left as
        // it was.
        int total = getRating(mediaId);
        ContentValues cv = new ContentValues();
        cv.put("myrating", 1);
        mContext.getContentResolver().update(
                ContentUris.withAppendedId(
                        MediaProviderMetaData.MEDIA_URI, mediaId), cv,
                null, null);
        return total;
    }

    /**
     * Audio counterpart of setRating, using audioId, the audio ratingplus and ratingminus
     * endpoints, getRatingAudio for the refresh and the row under AUDIO_URI.
     */
    public int setRatingAudio(final long mediaId, byte rating)
            throws ApiHttpException, ApiIOException, JSONException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        updateCredentialsLocale(params);
        params.add(new BasicNameValuePair("audioId", String
                .valueOf(mediaId)));
        String methodName;
        if (rating > 0) {
            methodName = "media/audio/ratingplus";
        } else {
            methodName = "media/audio/ratingminus";
        }
        String result = HttpDataProvider.executeRequest(methodName,
                params);
        JSONObject resultJSON = new JSONObject(result);
        int code = resultJSON.getInt("code");
        if (code != 0)
            throw new ApiIOException(code, "Error request");
        int total = getRatingAudio(mediaId);
        ContentValues cv = new ContentValues();
        cv.put("myrating", 1);
        mContext.getContentResolver().update(
                ContentUris.withAppendedId(
                        MediaProviderMetaData.AUDIO_URI, mediaId), cv, null,
                null);
        return total;
    }
}
