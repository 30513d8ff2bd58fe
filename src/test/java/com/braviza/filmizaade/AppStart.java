/*
 * Launches the app at its launcher activity with every permission granted, prints the splash
 * screen, then opens and prints whichever screen the splash started. Printing walks each screen's
 * view tree depth first: a pager gives only its page numbers, a list gives one line per row it has
 * laid out, and other groups are searched for both.
 */
package com.braviza.filmizaade;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * Starts the app as a phone starts it: at its launcher activity, with this machine playing the phone,
 * until the screen after the splash opens. Prints each screen it reaches.
 */
public class AppStart extends Phone {

    @Test
    public void start() throws Exception {
        // The print happens right after setup and the permission answer, before the splash has
        // moved on.
        print(launch(true).get());
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The next screen is read from the started intent, so the walk follows whatever the splash
        // chooses rather than a fixed class.
        String screen = shadowOf(app).peekNextStartedActivity().getComponent().getClassName();
        print(next(Class.forName(screen).asSubclass(Activity.class)).get());
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        printRows(screen.getWindow().getDecorView());
    }

    private static void printRows(View view) {
        // A pager's pages are counted through its adapter but not printed, so text on them never
        // shows.
        if (view instanceof ViewPager) {
            for (int page = 1; page <= ((ViewPager) view).getAdapter().getCount(); page++) {
                System.out.println("   page " + page);
            }
        } else if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            // Only children the list has laid out are printed, not every adapter item.
            for (int row = 0; row < list.getChildCount(); row++) {
                System.out.println("   " + texts(list.getChildAt(row)));
            }
        } else if (view instanceof ViewGroup) {
            for (int child = 0; child < ((ViewGroup) view).getChildCount(); child++) {
                printRows(((ViewGroup) view).getChildAt(child));
            }
        }
    }

    /**
     * Joins every TextView's text under the view in depth-first order, each followed by a space; a
     * view with no text inside gives an empty string.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder texts = new StringBuilder();
        for (int child = 0; view instanceof ViewGroup && child < ((ViewGroup) view).getChildCount(); child++) {
            texts.append(texts(((ViewGroup) view).getChildAt(child)));
        }
        return texts.toString();
    }
}
