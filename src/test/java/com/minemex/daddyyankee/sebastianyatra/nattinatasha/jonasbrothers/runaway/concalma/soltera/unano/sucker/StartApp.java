package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host: runs the launcher under Robolectric, opens the screen named by
 * -Dscreen (the home screen by default) and prints what it shows. Not a test: the README's start
 * command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        ServiceDriver driver = ServiceDriver.attach();
        Activity activity = Robolectric.buildActivity(Activity000.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        String screen = System.getProperty("screen", "home");
        if (!screen.isEmpty() && !screen.equals("home")) {
            activity = open(activity, screen);
        }
        driver.run();
        System.out.println("== " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
    }

    /** Taps the home screen's row of the named screen and starts the activity it asks for. */
    static Activity open(Activity home, String screen) {
        ListView list = (ListView) home.findViewById(R.id.list);
        String[] classes = home.getResources().getStringArray(R.array.activity_000_screen_classes);
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].endsWith("." + screen)) {
                list.performItemClick(list.getChildAt(i), i, i);
                Intent intent = shadowOf(home).getNextStartedActivity();
                try {
                    Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Activity.class);
                    return Robolectric.buildActivity(cls, intent).setup().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("No screen named " + screen + " on the home screen");
    }

    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = idName(view);
        if (view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + name + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && view.isClickable()) {
            System.out.println(indent + view.getClass().getSimpleName() + name);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static String idName(View view) {
        try {
            return view.getId() == View.NO_ID ? "" : " #" + RuntimeEnvironment.getApplication().getResources()
                    .getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }
}
