/*
 * Process-wide singleton over one private preferences file, giving typed getters and setters for
 * app flags, account, days, locale and pending-delete data through PreferenceFile, whose writes
 * commit synchronously under a class-wide lock. Callers reach it only through getInstance. The
 * locale lookup combines the system language, a stored set of supported locales and a build
 * default, and caches the outcome. resetData edits the same file through SharedPreferences
 * directly, outside that lock.
 */
package info.ralvarel.video.data;

import android.content.Context;
import android.content.SharedPreferences;

import info.ralvarel.video.service.BuildVersion;

import java.util.Locale;
import java.util.Set;

public class SettingsWrapper{

		private static final String SETTINGS_PREFERENCE_FILE = "DiamondPreferences";	


		/**
		 * Held for the singleton's whole lifetime, so whatever Context the first caller passed
		 * outlives that caller.
		 */
		private Context context;




		/**
		 * The key strings, not the field names, are what gets stored; changing a string makes the
		 * value saved under the old one unreachable.
		 */
		private static final String DELAYED_SUBSCRIBE = "delayed_subscribe";
		private static final String CURRENT_ACC = "CurrentAcc";
		private static final String FIRST_RUN = "FIrstRun";
		private static final String DAYS_LEFT = "DaysLeft";
		private static final String IS_DB_LOADED = "IsDbLoaded";
		private static final String IS_DB_LOADED_AUDIO = "IsDbLoadedAudio";
		private static final String NEED_TO_REGISTER = "needRegister";
		private static final String CURRENT_LOCALE = "current_locale";
		private static final String SUPPORTED_LOCALES = "supported_locales";	
		private static final String DOWNLOADED_MEDIA_TO_DELETE = "downloaded_media_delete";
		private static final String DELAYED_AUDIO = "delayed_audio";
		
		
		private static volatile SettingsWrapper instance_;
		private PreferenceFile mPreferences;

		private SettingsWrapper(Context c) {
			context=c;
			mPreferences = new PreferenceFile(context, SETTINGS_PREFERENCE_FILE);		
		} 

		/**
		 * Double-checked creation on a volatile field; the Context passed on the first call
		 * is kept for the life of the process, and later Contexts are ignored.
		 */
		public static SettingsWrapper getInstance(Context c) {
			if (instance_ == null){
				synchronized (SettingsWrapper.class) { // от гонок в создании 
					if (instance_ == null){
						instance_ = new SettingsWrapper(c);
					}// end if 
				}// end sync
			}// end if
			return instance_;
		}// end method getInstance

		/**
		 * Removes all listed keys through one editor and one commit, so they vanish together, and
		 * getters then return their defaults: isFirst true, isDbLoaded false, getDays 0,
		 * getCurrentAcc null. The locale, supported locales and delete set are kept.
		 */
		public void resetData(){
			SharedPreferences.Editor edit = context.getSharedPreferences(SETTINGS_PREFERENCE_FILE, Context.MODE_PRIVATE).edit();
			edit.remove(IS_DB_LOADED);
			edit.remove(IS_DB_LOADED_AUDIO);
			
			edit.remove(DAYS_LEFT);
			edit.remove(CURRENT_ACC);
			edit.remove(FIRST_RUN);
			edit.remove(NEED_TO_REGISTER);
			edit.remove(DELAYED_SUBSCRIBE);
			edit.remove(DELAYED_AUDIO);

			
			
			edit.remove(FIRST_RUN);
			edit.commit();
		}// end method


		public boolean isDbLoaded(){
			return mPreferences.getBoolean(IS_DB_LOADED, false);
		}// end method

		public void setDbLoaded(boolean value){
			mPreferences.putBoolean(IS_DB_LOADED, value);
		}// end method
		
		
		public boolean isDbLoadedAudio(){
			return mPreferences.getBoolean(IS_DB_LOADED_AUDIO, false);
		}// end method

		public void setDbLoadedAudio(boolean value){
			mPreferences.putBoolean(IS_DB_LOADED_AUDIO, value);
		}// end method

		

		
		public int getDays(){
			return mPreferences.getInt(DAYS_LEFT, 0);
		}// end method

		public void setDays(int value){
			mPreferences.putInt(DAYS_LEFT, value);
		}// end method

		
		public String getCurrentAcc(){
			return mPreferences.getString(CURRENT_ACC, null);
		}// end method

		public void setCurrentAcc(String value){
			mPreferences.putString(CURRENT_ACC, value);
		}// end method

		/**
		 * Defaults to true, so a new or reset file reports a first run until setFirstRun stores
		 * false; only resetData makes it true again.
		 */
		public boolean isFirst(){
			return mPreferences.getBoolean(FIRST_RUN, true);  
		}// end method

		public void setFirstRun(){
			mPreferences.putBoolean(FIRST_RUN, false);
		}// end method

		public boolean isNeedRegister(){
			return mPreferences.getBoolean(NEED_TO_REGISTER, false);
		}// end method

		public void setNedRegister(boolean val){
			mPreferences.putBoolean(NEED_TO_REGISTER,  val);
		}// end method

		
		/**
		 * Returns the stored locale if there is one. With no supported set saved, it returns the
		 * build default without storing it, so the next call checks again. Otherwise it stores the
		 * system language if listed, else the default, then reads it back. Example: system "de"
		 * with supported {"en","fr"} stores the default, with {"de"} stores "de". Once stored,
		 * later system language changes are ignored until setLoadedLocale replaces it.
		 */
		public String getCurrentLocale(){
			String _res = getLoadedLocale();
			if (_res == null){
				// update var
				String _currLocale = Locale.getDefault().getLanguage();
				Set<String> _supportedLocales = getSupportedLocales();
				if (null == _supportedLocales){
					return BuildVersion.getDefaultContentLocale();
				}// end if
				if (_supportedLocales != null
						&&
						_supportedLocales.contains(_currLocale)){
					setLoadedLocale(_currLocale);
				}
				else {
					setLoadedLocale(BuildVersion.getDefaultContentLocale());
				}// end else
			}// end if
			return getLoadedLocale();
		}// end method


		public String getLoadedLocale(){
			return mPreferences.getString(CURRENT_LOCALE, null);
		}// end method

		public void setLoadedLocale(String value){
			mPreferences.putString(CURRENT_LOCALE, value);
		}// end method

		public Set<String> getSupportedLocales(){
			return mPreferences.getStringSet(SUPPORTED_LOCALES, null);
		}// end method
		
		/**
		 * Returns null, not an empty array, when no set is stored; the array order is whatever
		 * order the stored set iterates in.
		 */
		public String[] getSupportedLocalesArray(){
			String[] _res =null;
			Set<String> _supportedLocales =mPreferences.getStringSet(SUPPORTED_LOCALES, null);
			if (_supportedLocales != null){
				_res = new String[_supportedLocales.size()];
				_supportedLocales.toArray(_res);
			}
			return _res;
		}// end method

		public void setSupportedLocales(Set<String> value){
			mPreferences.putStringSet(SUPPORTED_LOCALES, value);
		}// end method
		
		
		/**
		 * Returns null when nothing is stored. SharedPreferences forbids modifying the set
		 * getStringSet returns, so copy it before adding or removing entries and store the copy.
		 */
		public Set<String> getDownloadedMediaToDelete(){
			return mPreferences.getStringSet(DOWNLOADED_MEDIA_TO_DELETE, null);
		}
		
		
		public void setDownloadedMediaToDelete(Set<String> value){
			mPreferences.putStringSet(DOWNLOADED_MEDIA_TO_DELETE, value);
		}


	}// end class
