/*
 * Wraps File.delete in an AsyncTask: doInBackground runs on a worker thread, and onPostExecute
 * passes its result to the optional callback on the main thread.
 */
package id.pritafen.lagudiananicoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then reports on the main thread
 * whether the file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is read, so execute() must be given at least one.
        final File file = new File(paths[0]);
        // Because of the short-circuit, exists() is checked only after delete() fails, so a path
        // that was already missing still reports success.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onComplete(success);
        }
    }
}
