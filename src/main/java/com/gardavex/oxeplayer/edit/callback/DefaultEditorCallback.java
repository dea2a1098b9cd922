package com.gardavex.oxeplayer.edit.callback;

/**
 * What the danmaku input box reports: the text sent, or that it was closed without sending.
 */
public abstract class DefaultEditorCallback {
    public void onSubmit(String content) {
    }

    public void onCancel() {
    }
}
