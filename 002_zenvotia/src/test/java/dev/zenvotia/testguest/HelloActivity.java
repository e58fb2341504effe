package dev.zenvotia.testguest;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.widget.TextView;

/** The test guest's one activity: shows a greeting and where it believes storage is. */
public class HelloActivity extends Activity {
    public static boolean backPressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Hello from guest " + storage());
        setContentView(text);
    }

    static String storage() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    @Override
    public void onBackPressed() {
        backPressed = true;
        finish();
    }
}
