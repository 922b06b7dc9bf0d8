package info.ralvarel.video.service;

import android.content.Context;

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
        // Both sides of every comparison are fixed strings, so each flag here is settled when the
        // class is built; with the build name "nutrilite" this method returns false and the
        // settings lookup is never reached.
        return "nutrilite".equals("marathon20")
                || "nutrilite".equals("successpsy")
                && SettingsWrapper.getInstance(DiamondMediaApp.getInstance().getApplicationContext()).getCurrentLocale().equals("ru");
    }
    public static boolean isSortAsc(){
        // Sorting by name applies when neither this nor isSortDesc returns true.
        return "nutrilite".equals("yoga30");
    }
    public static boolean hideRalvaRelLink(){
        return "nutrilite".equals("marathon20") || "nutrilite".equals("successmotivation") || "nutrilite".equals("ralvarel") || "nutrilite".equals("yoga30");
    }

    public static boolean hideMplanLink(){
        return "nutrilite".equals("marathon20") || "nutrilite".equals("successmotivation")
                || "nutrilite".equals("ralvarel") || "nutrilite".equals("successfactor")
                || "nutrilite".equals("yoga30");
    }

    public static boolean hideAudioLink(Context context){
        // Because the build name is not "ralvarel", the first operand is true and the locale is
        // never read, so the audio link is always hidden in this build.
        return !"nutrilite".equals("ralvarel") || !SettingsWrapper.getInstance(context).getCurrentLocale().equals("ru");
    }

    /**
     *
     * @return Lang code for default content locale
     */
    public static String getDefaultContentLocale(){
        // The build name equals "nutrilite", so this condition holds and content defaults to "en".
        if ("nutrilite".equals("ralvarel") || "nutrilite".equals("amwayhome") || "nutrilite".equals("artistry") || "nutrilite".equals("espring") || "nutrilite".equals("nutrilite")){
            return "en";
        }
        return "ru";
    }
}
