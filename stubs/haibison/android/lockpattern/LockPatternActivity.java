/*
 * Stand-in for the lock-pattern library's screen (haibison.android.lockpattern.LockPatternActivity,
 * not served by any registry). A plain 3x3 grid of cells instead of the drawn pattern: tapping
 * cells in order forms the pattern (cell numbers 1-9), "OK" ends it. ACTION_CREATE_PATTERN asks
 * for the pattern twice and returns it in EXTRA_PATTERN (saving it when AlpSettings' auto-save is
 * on); ACTION_COMPARE_PATTERN compares it with EXTRA_PATTERN or the saved pattern and answers
 * RESULT_OK or RESULT_FAILED. The info text carries the app's id alp_42447968_textview_info, as
 * the library's layout does, inside a RelativeLayout.
 */
package haibison.android.lockpattern;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evberel.signature_sdk.R;

import haibison.android.lockpattern.utils.AlpSettings;

import java.util.Arrays;

public class LockPatternActivity extends Activity {

    public static final String ACTION_CREATE_PATTERN = "haibison.android.lockpattern.create_pattern";
    public static final String ACTION_COMPARE_PATTERN = "haibison.android.lockpattern.compare_pattern";
    public static final String EXTRA_PATTERN = "haibison.android.lockpattern.pattern";
    public static final int RESULT_FAILED = RESULT_FIRST_USER + 1;

    private final StringBuilder mPattern = new StringBuilder();
    private char[] mFirstPattern = null;
    private TextView mInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RelativeLayout root = new RelativeLayout(this);
        mInfo = new TextView(this);
        mInfo.setId(R.id.alp_42447968_textview_info);
        mInfo.setText(ACTION_CREATE_PATTERN.equals(getIntent().getAction()) ? "Draw a pattern" : "Draw your pattern");
        root.addView(mInfo, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(3);
        for (int cell = 1; cell <= 9; cell++) {
            final char cellChar = (char) ('0' + cell);
            Button button = new Button(this);
            button.setText(String.valueOf(cell));
            button.setOnClickListener(v -> {
                if (mPattern.indexOf(String.valueOf(cellChar)) < 0) {
                    mPattern.append(cellChar);
                    v.setEnabled(false);
                }
            });
            grid.addView(button);
        }
        column.addView(grid);
        Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setOnClickListener(v -> onPatternDone(grid));
        column.addView(done);
        RelativeLayout.LayoutParams columnParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        columnParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(column, columnParams);

        setContentView(root);
    }

    private void onPatternDone(GridLayout grid) {
        char[] pattern = mPattern.toString().toCharArray();
        mPattern.setLength(0);
        for (int i = 0; i < grid.getChildCount(); i++)
            grid.getChildAt(i).setEnabled(true);

        if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
            if (pattern.length < 4) {
                mInfo.setText("Connect at least 4 dots");
            } else if (mFirstPattern == null) {
                mFirstPattern = pattern;
                mInfo.setText("Draw the pattern again to confirm");
            } else if (!Arrays.equals(mFirstPattern, pattern)) {
                mFirstPattern = null;
                mInfo.setText("The patterns differ, draw a pattern");
            } else {
                if (AlpSettings.Security.isAutoSavePattern(this))
                    AlpSettings.Security.setPattern(this, pattern);
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATTERN, pattern));
                finish();
            }
        } else {
            char[] expected = getIntent().getCharArrayExtra(EXTRA_PATTERN);
            if (expected == null)
                expected = AlpSettings.Security.getPattern(this);
            // Here a single wrong pattern ends the screen with RESULT_FAILED, whereas the
            // library's screen lets the user try again, up to a retry limit, before it fails.
            setResult(expected != null && Arrays.equals(expected, pattern) ? RESULT_OK : RESULT_FAILED);
            finish();
        }
    }
}
