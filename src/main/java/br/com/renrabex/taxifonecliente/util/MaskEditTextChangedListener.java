package br.com.renrabex.taxifonecliente.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps an EditText formatted with a mask such as "###.###.###-##": each '#' takes one digit and
 * any other character is a separator written between digits. Non-digits typed by the user are
 * dropped, digits beyond the mask are cut off, and separators are only written when a digit
 * follows them, so deleting never leaves a trailing separator behind. For example, "1234" under
 * "###.###.###-##" becomes "123.4".
 * <p>
 * It can be added with addTextChangedListener or called from another watcher's onTextChanged.
 */
public class MaskEditTextChangedListener implements TextWatcher {

    private static final char DIGIT = '#';

    private final String mask;

    private final EditText editText;

    // set while this listener writes the formatted text, so the change it causes is not formatted
    // again
    private boolean isUpdating;

    public MaskEditTextChangedListener(String mask, EditText editText) {
        this.mask = mask;
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (isUpdating) {
            isUpdating = false;
            return;
        }

        String masked = applyMask(digitsOf(s));
        if (masked.equals(s.toString())) {
            return;
        }

        isUpdating = true;
        editText.setText(masked);
        editText.setSelection(Math.min(masked.length(), editText.getText().length()));
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    private static String digitsOf(CharSequence s) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c)) {
                digits.append(c);
            }
        }
        return digits.toString();
    }

    private String applyMask(String digits) {
        StringBuilder masked = new StringBuilder();
        int i = 0;
        for (int m = 0; m < mask.length() && i < digits.length(); m++) {
            char maskChar = mask.charAt(m);
            if (maskChar == DIGIT) {
                masked.append(digits.charAt(i++));
            } else {
                masked.append(maskChar);
            }
        }
        return masked.toString();
    }
}
