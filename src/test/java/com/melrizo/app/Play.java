/*
 * Drives MainActivity under Robolectric from a list of taps read from the "taps" system property.
 * After each step it prints the toasts raised, any activity started and the screen's text. play
 * walks the list, tap finds each label under root (the showing dialog, else the activity content)
 * with the depth-first find, and screen/collect print the same tree. Each tap ends by idling the
 * main looper so posted work runs before the screen is read.
 */
package com.melrizo.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the app as a player would: launches MainActivity, taps the buttons named in -Dtaps
 * ("Packs|Buy Starter Pack|Tap|Back|type:Ann"), and prints the screen's visible text after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {

    @Test
    public void play() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the first screen is printed.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== start\n" + screen(a));
        // An unset property splits to one empty string, which the next line skips; "Packs||Back"
        // likewise gives just two taps.
        for (String t : System.getProperty("taps", "").split("\\|")) {
            if (t.isEmpty()) continue;
            // The count is taken before the tap so the sublist below holds only the toasts this
            // step showed.
            int toasts = ShadowToast.shownToastCount();
            tap(a, t);
            StringBuilder out = new StringBuilder("== " + t + "\n");
            for (Toast toast : shadowOf(a.getApplication()).getShownToasts().subList(toasts, ShadowToast.shownToastCount()))
                out.append("(toast) ").append((String) ReflectionHelpers.getField(shadowOf(toast), "text")).append('\n');
            // getNextStartedActivity consumes the intent it returns, so each started activity is
            // printed once, under the step that started it.
            android.content.Intent opened = shadowOf(a).getNextStartedActivity();
            if (opened != null) out.append("(opens) ").append(opened.getData()).append('\n');
            System.out.println(out + screen(a));
        }
    }

    /** Taps the first shown view whose text starts with the label ("Back" presses back, "type:NAME"
     *  types NAME into the text field), then runs the main looper. */
    static void tap(MainActivity a, String label) {
        if (label.equals("Back")) a.onBackPressed();
        else if (label.startsWith("type:")) ((EditText) find(root(a), "")).setText(label.substring(5));
        else {
            // A null from find fails the test before the ancestor walk below could dereference it.
            View v = find(root(a), label);
            if (v == null) fail("nothing to tap: " + label);
            while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
            v.performClick();
        }
        // Runs the tasks the click posted to the main looper, such as dialogs or view updates, so
        // the next screen read sees them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The open dialog's views, else the activity's. */
    static View root(MainActivity a) {
        Dialog d = ShadowDialog.getLatestDialog();
        // A latest dialog that was dismissed is ignored and the activity's content view is
        // searched instead.
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : a.findViewById(android.R.id.content);
    }

    static View find(View v, String label) {
        // A view that is not VISIBLE hides its whole subtree, so hidden buttons never match.
        if (v.getVisibility() != View.VISIBLE) return null;
        // An empty label matches the first EditText. Otherwise a TextView, which includes buttons,
        // matches by prefix: "Buy" matches "Buy Starter Pack".
        if (label.isEmpty() ? v instanceof EditText : v instanceof TextView && ((TextView) v).getText().toString().startsWith(label)) return v;
        // Depth-first in child order, so the first match in layout order wins.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), label);
            if (f != null) return f;
        }
        return null;
    }

    /** The visible text of the screen, one view a line, buttons in brackets. */
    static String screen(MainActivity a) {
        StringBuilder sb = new StringBuilder();
        collect(root(a), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        // CompoundButton is tested before Button and EditText before TextView, because each is a
        // subclass of the later type and would otherwise take the plainer format.
        if (v instanceof CompoundButton) sb.append("[").append(((Button) v).getText()).append(((CompoundButton) v).isChecked() ? ": on]\n" : ": off]\n");
        else if (v instanceof Button) sb.append("[").append(((Button) v).getText()).append("]\n");
        else if (v instanceof EditText) sb.append("{").append(((EditText) v).getText()).append("}\n");
        else if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        // Children are printed after their parent, in pre-order, so lines follow layout order.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }
}
