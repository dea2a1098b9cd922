/*
 * Builds the input bar in code, with no layout file, and shows it as a dialog anchored to the
 * bottom whose keyboard opens with it. The private constructor makes openDefaultInputBox the only
 * way in, and each call creates and shows a new dialog. mSubmitted links submit to the dismiss
 * listener and is what tells a send apart from a cancel.
 */
package com.gardavex.oxeplayer.edit;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.gardavex.oxeplayer.edit.callback.DefaultEditorCallback;

/**
 * The danmaku input box: a bar at the bottom of the screen with a text field and a send button.
 * Sending a non-empty text hands it to the callback and closes the box; closing it otherwise
 * reports a cancel.
 */
public class FloatingInputBoxDialog extends Dialog {
    private final DefaultEditorCallback mCallback;
    private final EditText mInput;
    private boolean mSubmitted;

    private FloatingInputBoxDialog(Context context, DefaultEditorCallback callback) {
        super(context);
        mCallback = callback;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout bar = new LinearLayout(context);
        bar.setBackgroundColor(Color.WHITE);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        mInput = new EditText(context);
        mInput.setHint("发个弹幕吧");
        mInput.setSingleLine(true);
        // Width 0 with weight 1 lets the field take all the width the button leaves.
        bar.addView(mInput, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button send = new Button(context);
        send.setText("发送");
        send.setOnClickListener(v -> submit());
        bar.addView(send);
        setContentView(bar);
        Window window = getWindow();
        if (window != null) {
            // A transparent window background drops the dialog's default frame, so only the white
            // bar shows.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        // Runs on every dismissal, including the one submit causes. Only a close without a send
        // reports a cancel.
        setOnDismissListener(d -> {
            if (!mSubmitted && mCallback != null) mCallback.onCancel();
        });
    }

    private void submit() {
        // Trimmed, so text made only of spaces counts as empty: the box stays open and nothing is
        // reported.
        String content = mInput.getText().toString().trim();
        if (content.isEmpty()) return;
        // Set before dismiss, so the dismiss listener, whenever it runs, sees a send and reports
        // no cancel.
        mSubmitted = true;
        dismiss();
        // The callback gets the text only after the dialog has been dismissed.
        if (mCallback != null) mCallback.onSubmit(content);
    }

    public static void openDefaultInputBox(Context context, DefaultEditorCallback callback) {
        new FloatingInputBoxDialog(context, callback).show();
    }
}
