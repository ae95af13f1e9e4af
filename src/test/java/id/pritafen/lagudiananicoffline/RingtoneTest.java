/*
 * Checks setting a track as ringtone, notification or alarm sound from Audio540010's context menu,
 * where groups 1, 2 and 3 pick those three types. The screen first checks storage, the chosen
 * item, live streams and the phone type. Next come the write-settings and storage permission
 * steps, and only then does it start SetRingtoneService with the item, folder and type as extras.
 * The service copies the sound, adds a media store entry, makes it the default and broadcasts
 * RINGTONE_SET or ERROR locally. setUp mounts storage, grants the write permission and records
 * every broadcast in order, so each test checks the exact sequence of outcomes.
 */
package id.pritafen.lagudiananicoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Setting a track as ringtone, notification or alarm sound: the screens' checks and permission
 * steps, and what SetRingtoneService writes.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Extras and broadcast actions share this prefix; the receiver strips it, so the recorded list
     * holds just "RINGTONE_SET" or "ERROR".
     */
    private static final String PREFIX = "id.pritafen.lagudiananicoffline.SetRingtoneService.";
    private final AppHost host = new AppHost();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // By default storage is mounted and the write permission granted; only tests that change
        // these reach the refusal and permission paths.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // IntentFilter matching rejects any intent category missing from the filter, so this lets
        // broadcasts carrying the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    /**
     * Waits after setup so the screen's track list is filled before menu items are chosen by
     * index.
     */
    private Audio540010 screen() {
        Audio540010 activity = Robolectric.buildActivity(Audio540010.class).setup().get();
        host.settle(300);
        return activity;
    }

    /**
     * The screen's write-settings check is driven through this app op for the app's own uid;
     * MODE_ERRORED makes it fail.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The content of the default sound of the type, read through the media store. */
    private byte[] defaultSound(int type) throws Exception {
        // The default URI comes from the system setting the service changes; opening it through
        // the resolver checks that the setting points at a media store entry holding the copied
        // bytes.
        return bytes(host.app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(host.app, type)));
    }

    private static byte[] bytes(InputStream in) throws Exception {
        // try-with-resources closes the passed stream even when a read throws; reading stops when
        // read returns -1.
        try (InputStream stream = in) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    @Test
    public void setAsNotificationCopiesTrackAndMakesItDefault() throws Exception {
        Audio540010 activity = screen();
        // Group 2, item 0 asks for the first track, lagu1.wav, as the notification sound; the
        // service finishes off the test thread, so the test waits for a broadcast.
        activity.onContextItemSelected(TrackInfoTest.menuItem(2, 0));
        host.await(() -> !broadcasts.isEmpty());

        assertArrayEquals(bytes(host.app.getAssets().open("lagu1.wav")), defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("[RINGTONE_SET]", broadcasts.toString());
    }

    @Test
    public void writeSettingsScreenThenStorageRationaleThenSet() {
        // Denying both permissions with a rationale due walks the full chain: write-settings
        // dialog, system settings screen, storage rationale, permission request, then the service.
        allowWriteSettings(false);
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Audio540010 activity = screen();
        activity.onContextItemSelected(TrackInfoTest.menuItem(1, 0));

        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.app.getString(R.string.write_settings_permission_request), message(settings));
        // The positive button opens the system write-settings screen for this package with request
        // code 50; idling the main looper lets the click's work run.
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        assertEquals("package:id.pritafen.lagudiananicoffline", request.intent.getDataString());
        assertEquals(50, request.requestCode);

        // The op is allowed before the result arrives, so the screen's recheck on RESULT_OK passes
        // and it moves on to the storage rationale.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.app.getString(R.string.file_save_permission_request), message(rationale));
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest permission = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, permission.requestCode);
        // Nothing starts until the permission result comes back.
        assertNull(shadowOf(host.app).getNextStartedService());

        // Granting the request with code 1 starts the service for group 1, item 0: a ringtone from
        // lagu1.wav.
        activity.onRequestPermissionsResult(1, permission.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent start = shadowOf(host.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), start.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, start.getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
        assertEquals("lagu1.wav", ((AudioItem) start.getParcelableExtra(PREFIX + "AUDIO_ITEM")).uri);
    }

    @Test
    public void checksRunInOrderEachWithItsToast() {
        // The checks run in a fixed order, and each refusal shows its own toast and starts
        // nothing. A device without a phone radio is refused ringtones but still allowed alarms.
        Audio540010 activity = screen();
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // The adapter's own item is changed, so the screen sees track 1 as a live stream.
        TrackInfoTest.track(activity, 1).trackType = TrackType.STREAM;
        String ringtone = host.app.getString(R.string.ringtone);
        String alarm = host.app.getString(R.string.alarm_sound);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Index 99 is out of range, yet the storage toast shows first, proving storage is checked
        // before the item; the toast uses the alarm label for group 3.
        activity.onContextItemSelected(TrackInfoTest.menuItem(3, 99));
        assertEquals(host.app.getString(R.string.unable_to_set_no_external_storage, alarm), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity.onContextItemSelected(TrackInfoTest.menuItem(3, 99));
        assertEquals(host.app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        // Track 1 is now a stream, so the live-stream refusal comes before the phone-type check
        // reached by track 0 next.
        activity.onContextItemSelected(TrackInfoTest.menuItem(1, 1));
        assertEquals(host.app.getString(R.string.unable_to_set_live_stream, ringtone), ShadowToast.getTextOfLatestToast());
        activity.onContextItemSelected(TrackInfoTest.menuItem(1, 0));
        assertEquals(host.app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());

        // The phone-type check does not block alarms, so this pick starts the service with the
        // alarm type.
        activity.onContextItemSelected(TrackInfoTest.menuItem(3, 0));
        Intent start = shadowOf(host.app).getNextStartedService();
        assertEquals(RingtoneManager.TYPE_ALARM, start.getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
    }

    /**
     * onHandleIntent runs on the test thread. Idling the main looper then delivers the local
     * broadcasts, which are posted through it, before the list is checked.
     */
    private void runService(AudioItem item, String folder, int type) {
        Intent intent = new Intent(host.app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", folder)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachTypeGetsItsFolderMediaStoreEntryAndDefault() throws Exception {
        // The three arrays are index-aligned: type i must land in folder i and set only flag
        // column i.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] columns = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_ALARM, MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.TITLE};
        byte[] asset = bytes(host.app.getAssets().open("lagu2.wav"));
        // An empty folder extra is passed, so the standard folder for each type is expected to be
        // used.
        for (int i = 0; i < types.length; i++) {
            runService(new AudioItem("lagu2.wav", "Lagu Dua", "", TrackType.ASSET), "", types[i]);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]);
            try (Cursor entry = host.app.getContentResolver().query(sound, columns, null, null, null)) {
                assertTrue(entry.moveToFirst());
                for (int j = 0; j < types.length; j++) {
                    // Only the three flag columns are checked here; the column name labels which
                    // flag failed.
                    assertEquals(columns[j], i == j ? 1 : 0, entry.getInt(j));
                }
                // A trailing slash is stripped because RELATIVE_PATH may end with one.
                assertEquals(folders[i], entry.getString(3).replaceAll("/$", ""));
                assertEquals("lagu2.wav", entry.getString(4));
                assertEquals("Lagu Dua", entry.getString(5));
            }
            assertArrayEquals(asset, defaultSound(types[i]));
        }
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", broadcasts.toString());
    }

    @Test
    public void copiesDownloadedAndRemoteTracksAndReportsFailure() throws Exception {
        // A downloaded track is registered in the cache map as already on disk. The service copies
        // the cached bytes {1, 2, 3} instead of fetching the URL, and the asserted content proves
        // that.
        File downloaded = new File(host.app.getCacheDir(), "song9.wav");
        Files.write(downloaded.toPath(), new byte[]{1, 2, 3});
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setPath("http://localhost:9/song9.wav", downloaded.getAbsolutePath());
        cache.setDownloaded("http://localhost:9/song9.wav", true);
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        runService(new AudioItem("http://localhost:9/song9.wav", "Nine", "", TrackType.FILE), null, RingtoneManager.TYPE_ALARM);
        assertArrayEquals(new byte[]{1, 2, 3}, defaultSound(RingtoneManager.TYPE_ALARM));
        // The registration is static, so it is cleared before later runs in this test use remote
        // and asset items.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);

        // The server is stopped in finally even if the service throws; the ringtone must match the
        // server's file byte for byte.
        StubServer server = AppHost.startServer();
        try {
            runService(new AudioItem("http://localhost:8765/song1.wav", "One", "", TrackType.FILE), null, RingtoneManager.TYPE_RINGTONE);
        } finally {
            server.stop();
        }
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/song1.wav").toPath()),
                defaultSound(RingtoneManager.TYPE_RINGTONE));

        // A missing asset ends in ERROR, and the list shows the two earlier successes came first.
        runService(new AudioItem("missing.wav", "Missing", "", TrackType.ASSET), null, RingtoneManager.TYPE_RINGTONE);
        assertEquals("[RINGTONE_SET, RINGTONE_SET, ERROR]", broadcasts.toString());
    }
}
