package info.ralvarel.video.ui.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import info.ralvarel.video.R;

import java.util.Locale;

/**
 * Shows each locale as its language's name in that language, e.g. "Deutsch" for de. Both row
 * layouts must have a TextView as their root.
 */
public class LanguageSpinnerAdapter extends ArrayAdapter<Locale> {

    public LanguageSpinnerAdapter(Context context, int resource, Locale[] objects) {
        super(context, resource, objects);
        setDropDownViewResource(R.layout.item_language_dd);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter first fills the row with toString(), e.g. "de"; that text is replaced here.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getLanguageName(getItem(position)));
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setText(getLanguageName(getItem(position)));
        return view;
    }

    private static String getLanguageName(Locale locale) {
        // Empty when the locale has no language.
        String name = locale.getDisplayLanguage(locale);
        // Most languages write their own name in lower case; a list entry starts with a capital.
        if (name.length() > 0) {
            // Upper-cased with the language's own case rules, e.g. "español" becomes "Español";
            // the guard keeps substring(0, 1) off an empty name.
            name = name.substring(0, 1).toUpperCase(locale) + name.substring(1);
        }
        return name;
    }
}
