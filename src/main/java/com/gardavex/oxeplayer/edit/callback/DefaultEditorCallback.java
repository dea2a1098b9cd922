// Placeholder: issue 6 makes this real.
package com.gardavex.oxeplayer.edit.callback;

public abstract class DefaultEditorCallback {
    public void onSubmit(String content) {
    }

    public void onCancel() {
    }
}
