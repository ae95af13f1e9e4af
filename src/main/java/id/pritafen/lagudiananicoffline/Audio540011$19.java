package id.pritafen.lagudiananicoffline;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user no track info could be obtained.
 */
final class Audio540011$19 implements Runnable {
    final Audio540011 activity;

    Audio540011$19(Audio540011 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
