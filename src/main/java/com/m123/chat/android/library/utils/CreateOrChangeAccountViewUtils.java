package com.m123.chat.android.library.utils;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * Helpers shared by the account creation and password change screens.
 */
public class CreateOrChangeAccountViewUtils {

    /**
     * Shows or hides the password typed in the field. When it is visible, the "on" icon is shown
     * and the "off" icon hidden, and the reverse when it is hidden. The cursor is put back at the
     * end of the text.
     */
    public static void setPasswordVisible(boolean isVisible, ImageView imageVisibilityOn, ImageView imageVisibilityOff, EditText editText) {
        editText.setInputType(isVisible
                ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
        editText.setSelection(editText.getText().length());
        imageVisibilityOn.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        imageVisibilityOff.setVisibility(isVisible ? View.GONE : View.VISIBLE);
    }

}
