// Placeholder: issue 6 makes this real.
package com.gardavex.oxeplayer.edit;

import android.content.Context;

import com.gardavex.oxeplayer.edit.callback.DefaultEditorCallback;

public class FloatingInputBoxDialog {
    public static void openDefaultInputBox(Context context, DefaultEditorCallback callback) {
    }
}
