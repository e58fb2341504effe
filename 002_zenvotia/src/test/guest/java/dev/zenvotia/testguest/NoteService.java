/*
 * A started service for the test guest: each start command overwrites a file named note in the
 * app's files folder with "start " and the start id, and binding returns no binder.
 */
package dev.zenvotia.testguest;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/** The test guest's service: each start writes a note into its files folder. */
public class NoteService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try (FileOutputStream note = new FileOutputStream(new File(getFilesDir(), "note"))) {
            // FileOutputStream truncates, so only the latest start remains.
            note.write(("start " + startId).getBytes());
        } catch (IOException e) {
            // onStartCommand cannot throw IOException, so a failed write is rethrown unchecked.
            throw new UncheckedIOException(e);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
