/*
 * Lists the columns that queries fetch from the media and audio tables, using
 * MediaProviderMetaData's name constants so a renamed column changes here too. A cursor's column
 * indexes follow the order of the array it was queried with.
 */
package info.ralvarel.video.data;

public class ProjectionConstants {
	
	
	/**
	 * Every name must exist in the media table or the query fails, so a table lacking the four
	 * ALTER columns must have those ALTERs applied first, since vimeohd, vimeomd, siterating and
	 * isfree are all selected. Code reading by index breaks if entries are inserted or reordered.
	 */
	public static final String[]	MEDIA_LIST_PROJECTION = {
		MediaProviderMetaData.TABLE_MEDIA_ID,	
		MediaProviderMetaData.TABLE_MEDIA_HASH,
		MediaProviderMetaData.TABLE_MEDIA_NAME,		
		MediaProviderMetaData.TABLE_MEDIA_DESCRIPTION_FULL,
		MediaProviderMetaData.TABLE_MEDIA_AUTHOR_ID,
		MediaProviderMetaData.TABLE_MEDIA_AUTHOR_NAME,
		MediaProviderMetaData.TABLE_MEDIA_DURATION,
		MediaProviderMetaData.TABLE_MEDIA_PLAYLIST_ID,
		MediaProviderMetaData.TABLE_MEDIA_DATE,		
		MediaProviderMetaData.TABLE_MEDIA_VISIT_COUNT,
		MediaProviderMetaData.TABLE_MEDIA_IMAGE_LINK,
		MediaProviderMetaData.TABLE_MEDIA_IS_FAVOURITE,
		MediaProviderMetaData.TABLE_MEDIA_DOWNLOADED,
		MediaProviderMetaData.TABLE_MEDIA_DOWNLOADING,
		MediaProviderMetaData.TABLE_MEDIA_DOWNLOADING,
		MediaProviderMetaData.TABLE_MEDIA_VIDEO_LINK,
		MediaProviderMetaData.TABLE_MEDIA_VIDEO_PATH,
		MediaProviderMetaData.TABLE_MEDIA_RATING,
		MediaProviderMetaData.TABLE_MEDIA_RATING_MY,
		MediaProviderMetaData.TABLE_MEDIA_AUDIO,
		MediaProviderMetaData.TABLE_MEDIA_VIMEO_HD,
		MediaProviderMetaData.TABLE_MEDIA_VIMEO_MD,
		MediaProviderMetaData.TABLE_MEDIA_DOWNLOAD_COUNT,
		MediaProviderMetaData.TABLE_MEDIA_SITE_RATING,
		MediaProviderMetaData.TABLE_MEDIA_FREE
				};
	
	/**
	 * Selects all sixteen columns of CREATE_TABLE_AUDIO, with the hash second after the id as in
	 * the media list.
	 */
	public static final String[] AUDIO_LIST_PROJECTION = {
		MediaProviderMetaData.TABLE_AUDIO_ID,	
		MediaProviderMetaData.TABLE_AUDIO_HASH,
		MediaProviderMetaData.TABLE_AUDIO_NAME,		
		MediaProviderMetaData.TABLE_AUDIO_DESCRIPTION_FULL,
		MediaProviderMetaData.TABLE_AUDIO_AUTHOR_ID,
		MediaProviderMetaData.TABLE_AUDIO_AUTHOR_NAME,
		MediaProviderMetaData.TABLE_AUDIO_DURATION,		
		MediaProviderMetaData.TABLE_AUDIO_DATE,		
		MediaProviderMetaData.TABLE_AUDIO_VISIT_COUNT,
		MediaProviderMetaData.TABLE_AUDIO_IMAGE_LINK,		
		MediaProviderMetaData.TABLE_AUDIO_LINK,		
		MediaProviderMetaData.TABLE_AUDIO_LINK_ANONS,
		MediaProviderMetaData.TABLE_AUDIO_RATING,
		MediaProviderMetaData.TABLE_AUDIO_RATING_MY,		
		MediaProviderMetaData.TABLE_AUDIO_SITE_RATING,
		MediaProviderMetaData.TABLE_AUDIO_PAID
		};
		
	
}// end class
