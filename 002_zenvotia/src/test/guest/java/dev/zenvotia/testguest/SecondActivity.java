package dev.zenvotia.testguest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/** The test guest's second activity: it answers the first with a result when back leaves it. */
public class SecondActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Second activity");
        setContentView(text);
        setResult(RESULT_OK, new Intent().putExtra("answer", "from second"));
    }
}
