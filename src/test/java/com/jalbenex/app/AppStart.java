/*
 * Walks the app's launch chain under Robolectric and prints the screen it ends on. start builds
 * each activity from the intent the previous one started until none is left, then completes any
 * tab still on its loading page and hands the last activity's window to show. show descends the
 * view tree, printing the url each web view shows, the bottom navigation's tabs, and the toolbar's
 * buttons, logo and title.
 */
package com.jalbenex.app;

import static com.jalbenex.app.TestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The app's start (README): Robolectric launches the manifest's launcher activity, with the local
// book server running, follows the activities it starts, lets each WebView finish its loading page
// as a device's would, and prints what the screen shows. Run by name only, not among the tests.
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        TestSupport.setUp();
        System.out.println("Book server: " + server.url());
        Intent next = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity screen = null;
        while (next != null) {
            // The intent is passed to the built activity so extras such as a notification's url
            // reach it; setup takes it through create, start and resume.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            System.out.println("Started " + screen.getLocalClassName());
            idle();
            // The loop stops once nextStarted yields null, leaving screen as the last activity
            // started.
            next = nextStarted();
        }
        for (int id : new int[]{R.id.wv_home, R.id.wv_categories, R.id.wv_search, R.id.wv_my_library}) {
            WebView view = screen.findViewById(id);
            // Only tabs still on the loading page are completed; a tab already on an error page or
            // its url stays as it is, and a tab missing from this screen gives null and is
            // skipped.
            if (view != null && view.getUrl() != null && view.getUrl().endsWith("loading.html")) pageFinished(view);
        }
        idle();
        System.out.println("Screen of " + screen.getLocalClassName() + ":");
        show(screen, screen.getWindow().getDecorView());
    }

    static void show(Activity screen, View view) {
        // A hidden or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // A view with no id has a non-positive id and gets an empty name, so no resource lookup is
        // made for it.
        String name = view.getId() > 0 ? screen.getResources().getResourceEntryName(view.getId()) : "";
        // WebView and BottomNavigationView are both view groups, so they are tested before the
        // ViewGroup case and their own children are never walked.
        if (view instanceof WebView) {
            System.out.println("  " + name + " shows " + lastUrl((WebView) view));
        } else if (view instanceof BottomNavigationView) {
            for (int i = 0; i < ((BottomNavigationView) view).getMenu().size(); i++) {
                MenuItem item = ((BottomNavigationView) view).getMenu().getItem(i);
                System.out.println("  tab " + item.getTitle() + (item.isChecked() ? " (selected)" : ""));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) show(screen, ((ViewGroup) view).getChildAt(i));
        } else if (view instanceof ImageButton || name.equals("toolbar_logo")) {
            System.out.println("  toolbar " + name);
        } else if (name.equals("toolbar_title")) {
            System.out.println("  toolbar title: " + ((TextView) view).getText());
        }
    }
}
