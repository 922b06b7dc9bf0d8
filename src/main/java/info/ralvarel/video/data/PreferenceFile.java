package info.ralvarel.video.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * Thin wrapper over one named SharedPreferences file. Every read and write locks on the class
 * itself, so calls are serialized across all instances and all file names, not just this one.
 */
public class PreferenceFile{

		private Context context;
		private String mFileName;

		public PreferenceFile(Context context, String fileName){
			this.context = context;
			this.mFileName = fileName;
		}

		public void putBoolean(final String key, final boolean value){
			synchronized(PreferenceFile.class){
				// commit() writes synchronously on the calling thread inside the lock, so a slow
				// disk stalls every other PreferenceFile caller until it finishes.
				final SharedPreferences.Editor edit = context.getSharedPreferences(mFileName, Context.MODE_PRIVATE).edit();
				edit.putBoolean(key, value);
				edit.commit();
			}// end sync
		}// end method

		public boolean getBoolean(final String key, final boolean defaultValue){
			synchronized(PreferenceFile.class){
				final SharedPreferences prefs = context.getSharedPreferences(mFileName, Context.MODE_PRIVATE);
				return prefs.getBoolean(key, defaultValue);
			}// end sync
		}// end method

		public String getString(final String key, final String defaultValue){
			synchronized(PreferenceFile.class){
				final SharedPreferences prefs = context.getSharedPreferences(mFileName, Context.MODE_PRIVATE);
				return prefs.getString(key, defaultValue);
			}// end sync
		}// end method

		public void putString(final String key, final String value){
			synchronized(PreferenceFile.class){
				final SharedPreferences.Editor edit = context.getSharedPreferences(mFileName, Context.MODE_PRIVATE).edit();
				edit.putString(key, value);
				edit.commit();
			}// end sync
		}// end method

		public int getInt(final String key, final int defaultValue){
			synchronized(PreferenceFile.class){
				final SharedPreferences prefs = context.getSharedPreferences(mFileName, Context.MODE_PRIVATE);
				return prefs.getInt(key, defaultValue);
			}// end sync
		}// end method
		
		public void putInt(final String key, final int value){
			synchronized(PreferenceFile.class){
				final SharedPreferences.Editor edit = context.getSharedPreferences(mFileName, Context.MODE_PRIVATE).edit();
				edit.putInt(key, value);
				edit.commit();
			}// end sync
		}// end meth
		
		public long getLong(final String key, final long defaultValue){
			synchronized(PreferenceFile.class){
				final SharedPreferences prefs = context.getSharedPreferences(mFileName, Context.MODE_PRIVATE);
				return prefs.getLong(key, defaultValue);
			}// end sync
		}// end method
		
		public void putLong(final String key, final long value){
			synchronized(PreferenceFile.class){
				final SharedPreferences.Editor edit = context.getSharedPreferences(mFileName, Context.MODE_PRIVATE).edit();
				edit.putLong(key, value);
				edit.commit();
			}// end sync
		}// end meth
		
		
		public Set<String> getStringSet(final String key, final Set<String>  defaultValue){
			synchronized(PreferenceFile.class){
				final SharedPreferences prefs = context.getSharedPreferences(mFileName, Context.MODE_PRIVATE);
				// The returned set comes from SharedPreferences; alter a copy and store it back
				// with putStringSet instead of changing it in place.
				return prefs.getStringSet(key, defaultValue);
			}// end sync
		}// end method
		
		/**
		 * A null value removes the key, so later reads give the default.
		 */
		public void putStringSet(final String key, final Set<String> value){
			synchronized(PreferenceFile.class){
				final SharedPreferences.Editor edit = context.getSharedPreferences(mFileName, Context.MODE_PRIVATE).edit();
				edit.putStringSet(key, value);
				edit.commit();
			}// end sync
		}// end meth
		
	}// end class
