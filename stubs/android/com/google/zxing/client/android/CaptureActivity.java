// Stand-in for the app's customised camera scanner (a device): the pay code is typed in instead
// of scanned. Views are built in code, so it needs no resource files.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * In: String extra "total_amount", shown on screen. Out: result 4001 with String extra "qrmsg"
 * holding the typed code. Back leaves RESULT_CANCELED and no data.
 */
public class CaptureActivity extends Activity {

    /** The result code the callers test for. */
    private static final int RESULT_SCANNED = 4001;
    /** Started by the link; named by string so this class does not depend on the app's code. */
    private static final String HELP_ACTIVITY = "com.elrorel.weidian.HelpHowToScanActivity";

    private EditText etCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);

        String amount = getIntent().getStringExtra("total_amount");
        if (amount == null) amount = "";

        int pad = dp(16);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.WHITE);

        TextView tvAmount = new TextView(this);
        tvAmount.setId(android.R.id.text1);
        tvAmount.setText("收款金额：￥" + amount);
        tvAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        tvAmount.setTextColor(Color.BLACK);
        root.addView(tvAmount, wrapWidth());

        etCode = new EditText(this);
        etCode.setId(android.R.id.edit);
        etCode.setHint("输入付款码");
        etCode.setSingleLine(true);
        etCode.setInputType(InputType.TYPE_CLASS_TEXT);
        etCode.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The keyboard's done key confirms like the button.
        etCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    confirm();
                    return true;
                }
                return false;
            }
        });
        LinearLayout.LayoutParams lpEdit = fullWidth();
        lpEdit.topMargin = pad;
        root.addView(etCode, lpEdit);

        Button btnOk = new Button(this);
        btnOk.setId(android.R.id.button1);
        btnOk.setText("确定");
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        LinearLayout.LayoutParams lpButton = fullWidth();
        lpButton.topMargin = pad;
        root.addView(btnOk, lpButton);

        TextView tvHelp = new TextView(this);
        tvHelp.setId(android.R.id.text2);
        tvHelp.setText("如何调出收款码");
        tvHelp.setTextColor(Color.parseColor("#1BA1E2"));
        tvHelp.setPaintFlags(tvHelp.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvHelp.setPadding(0, pad, 0, pad);
        tvHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClassName(CaptureActivity.this, HELP_ACTIVITY);
                startActivity(intent);
            }
        });
        LinearLayout.LayoutParams lpHelp = wrapWidth();
        lpHelp.gravity = Gravity.END;
        root.addView(tvHelp, lpHelp);

        setContentView(root);
    }

    /** Returns the typed code as if it had been scanned; an empty field does nothing. */
    private void confirm() {
        String code = etCode.getText().toString().trim();
        if (code.length() == 0) {
            return;
        }
        setResult(RESULT_SCANNED, new Intent().putExtra("qrmsg", code));
        finish();
    }

    private static LinearLayout.LayoutParams fullWidth() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    private static LinearLayout.LayoutParams wrapWidth() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }
}
