package dev.zenvotia.testguest;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.TextView;

/**
 * The test guest's launcher activity: shows a greeting, where it believes storage is, its package
 * and files folder and what its own provider answers; starts its service, and a tap opens its second activity for a result.
 */
public class HelloActivity extends Activity {
    private TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text = new TextView(this);
        text.setText("Hello from guest " + storage() + " package " + getPackageName() + " files " + getFilesDir()
            + " " + note());
        text.setOnClickListener(view -> startActivityForResult(new Intent(this, SecondActivity.class), 7));
        setContentView(text);
        startService(new Intent(this, NoteService.class));
    }

    private String note() {
        try (Cursor cursor = getContentResolver().query(Uri.parse("content://dev.zenvotia.testguest.notes/first"), null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    static String storage() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 7 && resultCode == RESULT_OK) text.setText("Result " + data.getStringExtra("answer"));
    }
}
