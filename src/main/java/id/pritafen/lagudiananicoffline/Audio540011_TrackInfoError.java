/*
 * Ends a track info request that failed: the progress dialog goes and a long toast is shown.
 */
package id.pritafen.lagudiananicoffline;

import android.widget.Toast;

/**
 * Removes the track info progress dialog and tells the user no track info could be obtained.
 */
final class Audio540011_TrackInfoError implements Runnable {
    final Audio540011 activity;

    Audio540011_TrackInfoError(Audio540011 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        // removeDialog is used rather than dismissDialog, so the next showDialog for this id
        // builds the dialog anew.
        this.activity.removeDialog(Audio540011.TRACK_INFO_PROGRESS_DIALOG);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
