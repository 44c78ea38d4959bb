/*
 * The app's start, for people: does the launcher's part of the device under Robolectric. It starts
 * each screen that the manifest declares as a launcher from its MAIN/LAUNCHER intent, prints what the
 * screen shows (its title, its playlist rows, the now-playing line) and writes a screenshot of it to
 * target/screens/. Run it with the README's start command.
 */
package com.belvebex.onlinemusicnike.standin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belvebex.onlinemusicnike.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Each launcher screen is built through its full start lifecycle, then DeviceHost runs it until
 * the recycler has an adapter with items and laid-out rows, plus a further run, before anything is
 * read; a missing text view prints as an empty string, and each screen is paused, stopped and
 * destroyed before the next.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchScreens {

    @Test
    public void launch() throws Exception {
        DeviceHost host = new DeviceHost();
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        File screens = new File("target/screens");
        screens.mkdirs();
        for (ResolveInfo launcher : app.getPackageManager().queryIntentActivities(main, 0)) {
            Intent launch = new Intent(main).setClassName(app, launcher.activityInfo.name);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup();
            Activity screen = controller.get();
            RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
            host.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0 && rows.getChildCount() > 0, 10000);
            host.run(300);

            System.out.println("== " + screen.getTitle() + " (" + launcher.activityInfo.name + ")");
            for (int i = 0; i < rows.getChildCount(); i++) {
                System.out.println("   " + text(rows.getChildAt(i), R.id.title_text) + " - " + text(rows.getChildAt(i), R.id.description_text));
            }
            System.out.println("   now playing: " + text(screen.getWindow().getDecorView(), R.id.track_title));
            File shot = new File(screens, screen.getClass().getSimpleName() + ".png");
            screenshot(screen.getWindow().getDecorView(), shot);
            System.out.println("   screenshot: " + shot);
            controller.pause().stop().destroy();
        }
    }

    private static String text(View root, int id) {
        TextView view = (TextView) root.findViewById(id);
        return view != null ? String.valueOf(view.getText()) : "";
    }

    private static void screenshot(View root, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
