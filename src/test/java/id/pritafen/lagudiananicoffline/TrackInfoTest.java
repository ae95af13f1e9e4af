package id.pritafen.lagudiananicoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/**
 * Track info and share, on both screens as the app joins them; the stand-in host serves
 * Audio540011's songs and stream.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final AppHost host = new AppHost();
    private StubServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** Audio540011 with its playlist expanded from the stand-in host: songs 0 and 1, stream 2. */
    private ActivityController<Audio540011> remoteScreen() throws IOException {
        server = StubServer.start(8765);
        ActivityController<Audio540011> controller = Robolectric.buildActivity(Audio540011.class).setup();
        host.settle(1500);
        return controller;
    }

    static RoboMenuItem menuItem(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    static AudioItem track(Activity activity, int index) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        return (AudioItem) ((TrackListAdapter) list.getAdapter()).getItem(index);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void streamInfoShowsServerStatusAndSurvivesRotation() throws IOException {
        ActivityController<Audio540011> controller = remoteScreen();
        Audio540011 activity = controller.get();
        assertEquals("http://localhost:8765/live", track(activity, 2).uri);
        activity.onContextItemSelected(menuItem(6, 2));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.settle(1000);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals("Radio\n\n" + StubServer.STREAM_TITLE, text(dialog, R.id.title_text));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0"));
        assertEquals("The live radio stream", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.artist_text));

        controller.recreate();
        host.settle(300);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(status, text(dialog, R.id.shoutcast_text));
    }
}
