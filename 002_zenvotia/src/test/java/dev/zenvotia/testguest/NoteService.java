package dev.zenvotia.testguest;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The test guest's service: it counts the starts it gets. */
public class NoteService extends Service {
    public static int starts;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        starts++;
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
