/*
 * Launches each screen activity from a launcher intent and checks what it shows. Each row of
 * screens() gives an activity class, the string id of its expected title and its list row titles
 * in order; the runner hands the row to the constructor. The test waits on DeviceHost until the
 * RecyclerView holds exactly that many children. It then checks the title, rows, control
 * visibility and empty track label, recreates the activity and checks that the same rows come
 * back.
 */
package com.belvebex.onlinemusicnike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belvebex.onlinemusicnike.standin.DeviceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Each screen opens from its launcher entry with its title, its playlist rows and the music controls. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenLaunchTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            { Audio445951.class, R.string.Audio445951_activity_title, new String[] { "Morning tone", "Stand-in radio", "Evening tone" } },
            { Audio445959.class, R.string.Audio445959_activity_title, new String[] { "Episode 1", "Episode 2", "Intro tone" } },
            { Audio445964.class, R.string.Audio445964_activity_title, new String[] { "Low tone", "High tone", "Middle tone" } },
            { Audio445966.class, R.string.Audio445966_activity_title, new String[] { "Stand-in radio", "Night tone" } },
            { Audio446005.class, R.string.Audio446005_activity_title, new String[] { "Favourite tone", "Evening tone", "Stand-in radio" } },
        });
    }

    private final Class<? extends Activity> screen;
    private final int title;
    private final String[] rows;

    public ScreenLaunchTest(Class<? extends Activity> screen, int title, String[] rows) {
        this.screen = screen;
        this.title = title;
        this.rows = rows;
    }

    @Test
    public void opensFromItsLauncherEntryWithTitleRowsAndControls() {
        DeviceHost host = new DeviceHost();
        // The intent carries the MAIN action, LAUNCHER category and an explicit component, so the
        // activity receives the same intent its launcher entry would send.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), screen.getName());
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its views exist before the lookups below.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, launch).setup();
        Activity activity = controller.get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The rows may be bound after setup returns, so runUntil polls until the child count
        // equals rows.length. A false return ends the test here.
        assertTrue(host.runUntil(() -> list.getChildCount() == rows.length, 10000));

        assertEquals(activity.getString(title), activity.getTitle().toString());
        assertEquals(Arrays.asList(rows), rowTitles(list));
        for (int id : new int[] { R.id.play, R.id.prev, R.id.next, R.id.seekbar, R.id.time_current, R.id.time_total }) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(activity.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

        // A rotation recreates the screen with the same rows.
        controller.recreate();
        // recreate() replaces the activity instance, so the recycler must be looked up again; the
        // earlier list belongs to the destroyed activity.
        RecyclerView recreated = (RecyclerView) controller.get().findViewById(R.id.recycler);
        assertTrue(host.runUntil(() -> recreated.getChildCount() == rows.length, 10000));
        assertEquals(Arrays.asList(rows), rowTitles(recreated));
        controller.pause().stop().destroy();
    }

    /**
     * Reads title_text from each child currently attached to the list, in child order. Only
     * laid-out children are seen, not everything the adapter holds.
     */
    private static List<String> rowTitles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title_text)).getText().toString());
        }
        return titles;
    }
}
