/*
 * Shows the "Mesg" text above an edit field and returns the typed text as "Name", along with the
 * caller's "Num", on OK. When Num is 3, the field starts with the message's first line. OK keeps
 * the dialog open if the text contains a newline. Close returns RESULT_CANCELED with Num.
 */
package jp.co.dorrolix.fmg;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EditDb extends Activity {

    TextView str;
    EditText fn;
    Intent data;
    int num;
    int ypos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!G.stbd) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.editdb);
        str = (TextView)findViewById(R.id.Str);
        fn = (EditText)findViewById(R.id.Name);
        float mgl = 1.2f;

        if (G.typf != null) {
            str.setTypeface(G.typf);
            mgl = 1.3f;
        }
        // Line-spacing multiplier, raised from 1.2 to 1.3 when the G.typf typeface is applied.
        str.setLineSpacing(1.0f, mgl);

        Intent intent = getIntent();
        num = intent.getIntExtra("Num", -1);
        String msg = intent.getStringExtra("Mesg");
        str.setText(msg);
        // For Num 3 the message must contain a newline; the text before it pre-fills the field, so
        // "abc\nRename?" gives "abc".
        if (num == 3) {
            fn.setText(msg.substring(0, msg.indexOf("\n")));
        }
        ypos = -1;
        data = new Intent();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (ypos > -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            LinearLayout ll = (LinearLayout) findViewById(R.id.Full);
            ll.setY(ypos);
        }
    }

    public void OK(View v) {
        String tx = fn.getText().toString();

        // A newline in the text shows a toast and leaves the dialog open, so the caller never
        // receives a multi-line name.
        if (tx.indexOf("\n") < 0) {
            data.putExtra("Name", tx);
            data.putExtra("Num", num);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
        else {
            M.Ctoast("改行は受付られません。");
        }
    }

    /**
     * Returns RESULT_CANCELED along with the caller's Num.
     */
    public void Close(View v) {
        data.putExtra("Num", num);
        setResult(Activity.RESULT_CANCELED, data);
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }
}
