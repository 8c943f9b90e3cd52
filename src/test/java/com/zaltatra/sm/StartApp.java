/*
 * The app's start here: Robolectric plays Android, launches the manifest's launcher activity the
 * way a launcher does, and prints what the first screen shows.
 */
package com.zaltatra.sm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the Launcher test from a main method and reports the result through the exit status.
 */
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // Exit status 0 means the launch passed and 1 means it failed, after each failure's stack
        // trace is printed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launcher {
        @Test
        public void start() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            // The manifest must declare a launcher activity, or this intent is null and the next
            // line throws.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start and resume and makes it visible, so
            // views have sizes when printed.
            Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
            System.out.println(activity.getTitle() + " (" + launcher.getSimpleName() + ")");
            print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
        }

        private static void print(View view, String indent) {
            // A view that is not VISIBLE is skipped together with its children.
            if (view.getVisibility() != View.VISIBLE) return;
            String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(indent + view.getClass().getSimpleName() + id + text
                    + " " + view.getWidth() + "x" + view.getHeight());
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    // Children print two spaces deeper than their parent.
                    print(((ViewGroup) view).getChildAt(i), indent + "  ");
                }
            }
        }
    }
}
