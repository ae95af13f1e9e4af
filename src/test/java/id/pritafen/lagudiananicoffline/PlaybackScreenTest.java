package id.pritafen.lagudiananicoffline;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackScreenTest {

    @Test
    public void freshStartPlaysTrackZero() {
        AppHost host = new AppHost();
        Audio540010 screen = Robolectric.buildActivity(Audio540010.class, new Intent()).setup().get();
        host.settle(500);
        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Lagu Satu", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}
