/*
 * Holds the fixed strings and numbers the sync code uses to talk to the server API: base addresses
 * read from string resources, request parameter keys, response field keys, endpoint paths, numeric
 * result codes and format templates for media links. Everything is static, so callers never create
 * an instance. The getters need a Context because their values come from the app's resources
 * rather than from code.
 */
package info.ralvarel.video.service.syncronization;

import android.content.Context;

import info.ralvarel.video.R;

public class ApiConstants {

    /**
     * Reads the base address from the api_uri string resource on each call, so the value can vary
     * by resource set without code changes; the other three getters work the same way with their
     * own resources.
     */
    public static String getMainUri(Context context){
        return context.getString(R.string.api_uri);
    }
    public static String getImageUri(Context context){
        return context.getString(R.string.image_uri);
    }
    public static String getAudioUri(Context context){
        return context.getString(R.string.audio_uri);
    }
    public static String getAudioUri2(Context context){
        return context.getString(R.string.audio_uri2);
    }

    /**
     * Values below are literal key strings, so changing a value changes the key itself, while a
     * constant's Java name can be renamed freely.
     */
    public static final String PARAMETER_EMAIL = "email";
    public static final String PARAMETER_PASSWORD = "password";

    public static final String PARAMETER_CODE = "code";
    public static final String PARAMETER_DAYS = "days";
    public static final String PARAMETER_SURNAME = "surname";
    public static final String PARAMETER_NAME = "name";
    /**
     * The Java name says locale but the key carries "language"; likewise PARAMETER_BTYPE carries
     * "buyType", so go by the value when matching keys.
     */
    public static final String PARAMETER_LOCALE = "language";
    public static final String PARAMETER_BTYPE = "buyType";
    public static final String PARAMETER_VIDEO_ID = "videoId";
    public static final String PARAMETER_AUTHOR_ID = "authorId";

    public static final String PARAMETER_STR = "str";

    public static final String PARAMETER_LIMIT = "limit";
    public static final String PARAMETER_OFFSET = "offset";
    public static final String PARAMETER_AUDIO_ID = "audioId";

    /**
     * R_ constants name fields read from responses. Several share a value with a request key
     * (name, authorId, code) yet are separate constants, so one side's key can change without
     * touching the other.
     */
    public static final String R_PARAMETER_ID = "id";
    public static final String R_PARAMETER_NAME = "name";
    public static final String R_PARAMETER_VISIT_COUNT = "visitsCount";
    public static final String R_PARAMETER_IMAGE_LINK = "imageLink";
    public static final String R_PARAMETER_IMAGE_LINK_T = "imageT";
    public static final String R_PARAMETER_IMAGE_LINK_L = "imageL";
    public static final String R_PARAMETER_TEXT = "text";
    public static final String R_PARAMETER_SHORT_TEXT = "shortText";
    public static final String R_PARAMETER_DURATION = "duration";
    public static final String R_PARAMETER_VIMEO_H = "vimeoHD";
    public static final String R_PARAMETER_VIMEO_M = "vimeoM";
    public static final String R_PARAMETER_HASH = "hash";
    public static final String R_PARAMETER_DATE = "date";
    public static final String R_PARAMETER_AUTHOR_ID = "authorId";
    public static final String R_PARAMETER_AUTHOR_NAME = "authorName";
    public static final String R_PARAMETER_TAGS = "tags";
    public static final String R_PARAMETER_RATING = "rating";
    public static final String R_PARAMETER_SITE_RAITING = "siteRating";
    public static final String R_PARAMETER_VISITS = "visits";
    public static final String R_PARAMETER_COUNT = "count";
    public static final String R_PARAMETER_AUDIO = "audioLink";
    public static final String R_PARAMETER_AUDIO_ANONS = "descAudioLink";
    public static final String R_PARAMETER_DOWNLOAD_COUNT = "downloadCount";
    public static final String R_PARAMETER_DAYS = "daysLeft";
    public static final String R_PARAMETER_PAID = "paid";
    public static final String R_PARAMETER_VIDEO_LINK = "videoLink";
    public static final String R_PARAMETER_SRV_DATE = "srvDate";
    public static final String R_PARAMETER_LOCALE_CODE = "languageSymbol";
    public static final String R_PARAMETER_LOCALE = "languageName";
    public static final String R_PARAMETER_PREMIUM = "premium";
    public static final String R_PARAMETER_CODE = "code";
    /**
     * Playlist ids arrive under "typeId", matching METHOD_PLAYLISTS, whose path lists video types.
     */
    public static final String R_PARAMETER_PLAYLIST_ID = "typeId";
    public static final String R_PARAMETER_SMALL_IMAGE_FULL_LINK = "smallImageFullLink";

    /**
     * Endpoint paths grouped by area: user, video media, leaders (used through the AUTHORS
     * constants), audio media and languages.
     */
    public static final String METHOD_AUTH = "user/checkUser";
    public static final String METHOD_PLAYLISTS = "media/video/typeList";
    public static final String METHOD_MEDIA_COUNT = "media/video/count";
    public static final String METHOD_MEDIA_HASH = "media/video/listHash";
    public static final String METHOD_MEDIA = "media/video/list";
    public static final String METHOD_RATING = "media/video/rating";
    public static final String METHOD_VIDEO_DETAIL = "media/video/detail";
    public static final String METHOD_RATING_PLUS = "media/video/ratingplus";
    public static final String METHOD_RATING_MINUS = "media/video/ratingminus";
    public static final String METHOD_REGISTER = "user/registration";
    public static final String METHOD_AUTHORS_COUNT = "leaders/count";
    public static final String METHOD_AUTHORS = "leaders/list";
    public static final String METHOD_AUTHORS_DETAIL = "leaders/detail";
    public static final String METHOD_AUDIO_COUNT = "/media/audio/count";
    public static final String METHOD_AUDIO_HASH = "/media/audio/listHash";
    public static final String METHOD_AUDIO = "/media/audio/list";
    public static final String  METHOD_BUY_AUDIO = "media/audio/buy";
    public static final String  METHOD_AUDIO_DETAIL = "media/audio/detail";
    public static final String  METHOD_AUDIO_RATING = "media/audio/rating";
    public static final String  METHOD_AUDIO_RATING_PLUS = "media/audio/ratingplus";
    public static final String  METHOD_AUDIO_RATING_MINUS ="media/audio/ratingminus";
    public static final String METHOD_LOCALES = "language/list";
    public static final String METHOD_PREMIUM_ACCESS= "user/premiumAccess";
    public static final String METHOD_EXTEND_ACCESS= "media/video/extendAccess";
    public static final String METHOD_EXTEND_ACCESS_CODE= "media/video/activationCode";
    public static final String METHOD_RESTORE = "user/passwordRecovery";

    /**
     * Result codes: ERROR_CODE_OK is 0 and the failures run from 1 to 11 with no gaps; comparing
     * against these constants rather than literals keeps a changed code to one edit.
     */
    public static final int ERROR_CODE_OK = 0;
    public static final int ERROR_CODE_VIDEO_NOT_FOUND = 1;
    public static final int ERROR_CODE_USER_NOT_EXIST = 2;
    public static final int ERROR_CODE_NEW_PASSWORD_SHORT = 3;
    public static final int ERROR_CODE_PASSWORD_SHORT = 4;
    public static final int ERROR_CODE_EMAIL_NOT_VALID = 5;
    public static final int ERROR_CODE_EMAIL_EXISTS = 6;
    public static final int ERROR_CODE_ERROR_NAME = 7;
    public static final int ERROR_CODE_ERROR_SNAME = 8;
    public static final int ERROR_CODE_EMPTYLIST = 9;
    public static final int ERROR_CODE_WRONG_STR = 10;
    public static final int ERROR_CODE_CODE_IS_USED = 11;

    /**
     * Templates for String.format with positional arguments: %1$s takes the first argument and
     * %2$s the second. So String.format(L_VIDEO_HQ_LINK, a, b) puts a before ".hd.mp4" and b after
     * "s=". The LQ variant differs only in the "mobile" suffix.
     */
    public static final String L_VIDEO_HQ_LINK = "http://player.vimeo.com/external/%1$s.hd.mp4?s=%2$s";
    public static final String L_VIDEO_LQ_LINK = "http://player.vimeo.com/external/%1$s.mobile.mp4?s=%2$s";
    /**
     * The _OLD templates and L_AUDIO_LINK use one argument only; for example
     * String.format(L_AUDIO_LINK, "42") gives a link ending in /audio/42.mp3, and String.format
     * ignores any extra arguments.
     */
    public static final String L_VIDEO_HQ_LINK_OLD = "http://media-storage.example/video/1080p/%1$s.mp4";
    public static final String L_VIDEO_LQ_LINK_OLD = "http://media-storage.example/video/360p/%1$s.mp4";
    public static final String L_AUDIO_LINK = "http://media-storage.example/audio/%1$s.mp3";
}
