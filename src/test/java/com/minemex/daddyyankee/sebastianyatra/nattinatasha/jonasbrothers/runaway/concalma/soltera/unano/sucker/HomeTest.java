/*
 * Launches the home activity as the launcher would, then checks that its action bar shows the app
 * name and that its list shows the screen-title array in order. It also checks that
 * `StartApp.open` yields an activity of each named screen class.
 */
package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void launcherListsTheScreens() {
        // the screens bind AudioService when they open
        ServiceDriver.attach();
        // `setup()` takes the activity through create, start and resume, so the list and action
        // bar exist before the lookups below.
        Activity000 home = Robolectric.buildActivity(Activity000.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ListView list = (ListView) home.findViewById(R.id.list);
        String[] titles = home.getResources().getStringArray(R.array.activity_000_screen_titles);
        assertEquals(home.getString(R.string.app_name), home.getSupportActionBar().getTitle());
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getAdapter().getItem(i));
        }
        for (String screen : new String[] {"Audio544915", "Audio544921", "Audio544923", "Audio544928", "Audio545009"}) {
            // Compares simple class names, so each string must equal its activity's class name
            // exactly.
            assertTrue(StartApp.open(home, screen).getClass().getSimpleName().equals(screen));
        }
    }
}
