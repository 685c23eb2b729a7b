/*
 * Thin static helpers that set a view's background or text colour from resources, compare a string
 * resource with a given text, and append a view's text or a number to a caller's builder or list.
 */
package app.common.text.builder;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import java.util.List;

/**
 * Small text and view helpers of the forms.
 */
public class StringBuilderHelper {

    public static void setBackgroundRes(Fragment fragment, int drawableRes, View view) {
        view.setBackgroundResource(drawableRes);
    }

    public static void setTextColorRes(Fragment fragment, int colorRes, TextView view) {
        // The colour is resolved through the fragment's resources, so the fragment must be
        // attached to its host when this runs.
        view.setTextColor(fragment.getResources().getColor(colorRes));
    }

    public static boolean matchesString(Fragment fragment, int stringRes, String text) {
        return fragment.getResources().getString(stringRes).equals(text);
    }

    /** Adds the view's text to the list. */
    public static void addTextTo(TextView view, List<String> list) {
        list.add(view.getText().toString());
    }

    public static void appendText(TextView view, StringBuilder builder, String separator) {
        builder.append(view.getText()).append(separator);
    }

    public static String appendAndGet(TextView view, StringBuilder builder) {
        // Appends to the caller's builder, so the returned string also holds whatever the builder
        // held before; with an empty builder and the text "72", it returns "72".
        return builder.append(view.getText()).toString();
    }

    public static String appendToString(int number, StringBuilder builder) {
        return builder.append(number).toString();
    }

    public static StringBuilder builderOf(String text) {
        return new StringBuilder(text);
    }

    public static String concat(String first, String second) {
        return first + second;
    }
}
