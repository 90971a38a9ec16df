/*
 * Shows the "Mesg" text as a dialog, either asking yes or no or, when "YN" is false, offering a
 * single confirm button with No hidden. Yes sets RESULT_OK with the caller's "Num" only in yes/no
 * mode. The optional "Mf" checkbox starts from G.mngMf and writes back to it on Yes. A
 * non-negative "Ypos" places the layout vertically once the window gains focus.
 */
package jp.co.dorrolix.fmg;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Db extends Activity {

    TextView str;
    CheckBox mf;
    Intent data;
    boolean yesno;
    boolean modif;
    int num;
    int ypos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!G.stbd) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.db);
        str = (TextView)findViewById(R.id.Str);
        // Line-spacing multiplier, raised from 1.2 to 1.3 when the G.typf typeface is applied.
        float mgl = 1.2f;

        if (G.typf != null) {
            str.setTypeface(G.typf);
            mgl = 1.3f;
        }
        str.setLineSpacing(1.0f, mgl);

        Intent intent = getIntent();
        yesno = intent.getBooleanExtra("YN", false);
        modif = intent.getBooleanExtra("Mf", false);
        num = intent.getIntExtra("Num", -1);
        ypos = intent.getIntExtra("Ypos", -1);
        if (!yesno) {
            ((Button)findViewById(R.id.Yes)).setText("確 認");
            ((Button)findViewById(R.id.No)).setVisibility(View.GONE);
        }
        // mf is looked up only under this flag, and Yes reads it only under the same flag.
        if (modif) {
            mf = (CheckBox) findViewById(R.id.Modif);
            mf.setVisibility(View.VISIBLE);
            mf.setChecked(G.mngMf);
        }
        String msg = intent.getStringExtra("Mesg");
        str.setText(msg);
        data = new Intent();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // setY needs API level 11; the same Y is applied again on every focus change.
        if (ypos > -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            LinearLayout ll = (LinearLayout) findViewById(R.id.Full);
            ll.setY(ypos);
        }
    }

    public void Yes(View v) {
        // In single-button mode no result is set, so the caller gets Android's default
        // RESULT_CANCELED.
        if (yesno) {
            if (modif) {
                G.mngMf = mf.isChecked();
            }
            data.putExtra("Num", num);
            setResult(Activity.RESULT_OK, data);
        }
        finish();
    }

    /**
     * Cancels while still carrying the caller's Num.
     */
    public void No(View v) {
        setResult(Activity.RESULT_CANCELED, data);
        data.putExtra("Num", num);
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

}
