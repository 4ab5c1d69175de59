package com.m123.chat.android.library.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.m123.chat.android.library.application.ChatApplication;

/**
 * Shows and hides the soft keyboard.
 */
public class KeyboardUtils {

    /**
     * Hides the keyboard attached to the window of the view. Callers pass getCurrentFocus(), so a
     * null view is ignored.
     */
    public static void hide(View view) {
        if (view != null) {
            InputMethodManager inputMethodManager = getInputMethodManager();
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    public static void close(EditText editText) {
        hide(editText);
    }

    /**
     * Gives the focus to the field and shows the keyboard for it.
     */
    public static void open(EditText editText) {
        if (editText != null) {
            editText.requestFocus();
            InputMethodManager inputMethodManager = getInputMethodManager();
            if (inputMethodManager != null) {
                inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    private static InputMethodManager getInputMethodManager() {
        return (InputMethodManager) ChatApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

}
