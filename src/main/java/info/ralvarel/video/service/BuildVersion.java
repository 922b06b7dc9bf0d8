package info.ralvarel.video.service;

import android.content.Context;

import info.ralvarel.video.BuildConfig;
import info.ralvarel.video.DiamondMediaApp;
import info.ralvarel.video.data.SettingsWrapper;

/**
 * Класс содержит поведение и настройки, влияющие на внешний вид в зависимости от сборки приложения
 */
public class BuildVersion {

    /**
     * Сортировка видео: в алфавитном порядке или по дате загрузки
     * @return true - сортировка по дате добавления; false - сортировка по имени видео
     */
    public static boolean isSortDesc(){
        // BuildConfig.FLAVOR is fixed when the app is built, so each flag here is settled then;
        // with the flavor "nutrilite" this method returns false and the settings lookup is never
        // reached.
        return BuildConfig.FLAVOR.equals("marathon20")
                || BuildConfig.FLAVOR.equals("successpsy")
                && SettingsWrapper.getInstance(DiamondMediaApp.getInstance().getApplicationContext()).getCurrentLocale().equals("ru");
    }
    public static boolean isSortAsc(){
        // Sorting by name applies when neither this nor isSortDesc returns true.
        return BuildConfig.FLAVOR.equals("yoga30");
    }
    public static boolean hideRalvaRelLink(){
        return BuildConfig.FLAVOR.equals("marathon20") || BuildConfig.FLAVOR.equals("successmotivation") || BuildConfig.FLAVOR.equals("ralvarel") || BuildConfig.FLAVOR.equals("yoga30");
    }

    public static boolean hideMplanLink(){
        return BuildConfig.FLAVOR.equals("marathon20") || BuildConfig.FLAVOR.equals("successmotivation")
                || BuildConfig.FLAVOR.equals("ralvarel") || BuildConfig.FLAVOR.equals("successfactor")
                || BuildConfig.FLAVOR.equals("yoga30");
    }

    public static boolean hideAudioLink(Context context){
        // Because the flavor is not "ralvarel", the first operand is true and the locale is
        // never read, so the audio link is always hidden in this build.
        return !BuildConfig.FLAVOR.equals("ralvarel") || !SettingsWrapper.getInstance(context).getCurrentLocale().equals("ru");
    }

    /**
     *
     * @return Lang code for default content locale
     */
    public static String getDefaultContentLocale(){
        // The flavor is "nutrilite", so this condition holds and content defaults to "en".
        if (BuildConfig.FLAVOR.equals("ralvarel") || BuildConfig.FLAVOR.equals("amwayhome") || BuildConfig.FLAVOR.equals("artistry") || BuildConfig.FLAVOR.equals("espring") || BuildConfig.FLAVOR.equals("nutrilite")){
            return "en";
        }
        return "ru";
    }
}
