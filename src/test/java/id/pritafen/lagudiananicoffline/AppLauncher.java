/*
 * Renders one screen headless for a person to look at. It resolves the activity class from a
 * launcher intent built on -Dscreen, brings it up through Robolectric with AppHost standing in for
 * the device, and settles for -Dsettle milliseconds (default 1000). It then prints the action bar
 * title, the text of each laid-out list row and the music controls, all collected by texts().
 * Finally it draws the window's root view into an ARGB bitmap and saves it as a PNG under target/.
 * That directory must already exist or FileOutputStream throws.
 */
package id.pritafen.lagudiananicoffline;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README): launches the screen named by -Dscreen (Audio540010 when none
 * is) through its launcher intent, with AppHost as the device, lets it settle, prints what it
 * shows and writes a PNG of the window to target/&lt;screen&gt;.png. Its name keeps it out of
 * the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio540010");
        AppHost host = new AppHost();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, "id.pritafen.lagudiananicoffline." + screen);
        @SuppressWarnings("unchecked")
        Class<? extends AppCompatActivity> type =
                (Class<? extends AppCompatActivity>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume so it is visible before the
        // settle.
        AppCompatActivity activity = Robolectric.buildActivity(type, launch).setup().get();
        host.settle(Long.getLong("settle", 1000L));

        System.out.println("Screen: " + screen);
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // getChildCount counts only the rows the RecyclerView has laid out, so rows off the window
        // are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + i + ": " + texts(list.getChildAt(i)));
        }
        System.out.println("Now playing: " + texts(activity.findViewById(R.id.music_controls)));

        View root = activity.getWindow().getDecorView().getRootView();
        // Drawing real pixels depends on the NATIVE graphics mode set on the class, and the bitmap
        // takes the root view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/" + screen + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file);
    }

    /**
     * The visible texts of a view and its children, joined with " | ".
     */
    private static String texts(View view) {
        StringBuilder text = new StringBuilder();
        // A visible TextView gives its own text. A hidden one gives "", and its row's separator is
        // skipped too.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            text.append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String child = texts(group.getChildAt(i));
                if (child.length() > 0) {
                    // The separator goes only between non-empty parts: children "Song", "" and
                    // "Downloaded" give "Song | Downloaded".
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }
}
