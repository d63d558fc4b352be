/*
 * Lets native code drive the on-screen keyboard through a hidden one-pixel EditText added to the
 * activity. The field always holds a single placeholder character with the cursor after it;
 * afterTextChanged turns each edit into native key events and then restores the placeholder. setup
 * must run before showSoftKeyboard, which otherwise only warns and returns. The instance is a
 * static singleton, and the character-to-keycode map is built once when the class loads.
 */
package com.drarevan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class SoftKeyboard implements TextWatcher {

    private static final String TAG = "SoftKeyboard";
    private static SoftKeyboard instance = null;
    /**
     * Covers only lowercase letters, digits, '*' and '#'.
     */
    private static HashMap<Character, Integer> keyEventHashMap = createKeyEventHashMap();

    private EditText editText = null;
    private WeakReference<Activity> activityWeakReference = null;

    /**
     * Reuses the singleton but builds a new EditText on each call, so calling it again with
     * another activity points the keyboard at that activity.
     */
    public static void setup(final Activity activity) {
        if (instance == null) {
            instance = new SoftKeyboard();
        }
        instance.setupInternal(activity);
    }

    public static void showSoftKeyboard(boolean shouldShow) {
        if (instance == null) {
            Log.w(TAG, "Instance was not set up properly! Call SoftKeyboard.setup in Activity's onCreate");
            return;
        }
        instance.showSoftKeyboardInternal(shouldShow);
    }

    private void setupInternal(final Activity activity) {
        activityWeakReference = new WeakReference<Activity>(activity);

        // The field stays attached and only becomes transparent and 1x1, so it can still take
        // focus and receive input from the keyboard.
        editText = new EditText(activity);
        editText.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        // No extract UI stops the keyboard from opening a fullscreen editor, for example in
        // landscape, which would show the placeholder text.
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editText.addTextChangedListener(this);
        editText.setCursorVisible(false);
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setTextColor(Color.TRANSPARENT);
        // resetText runs after the listener is attached, so its change passes through
        // afterTextChanged, where a length of 1 does nothing.
        resetText();

        final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                1, 1);
        activity.addContentView(editText, layoutParams);
        // The keyboard stays hidden by default and appears only through showSoftKeyboard(true).
        activity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Uses the activity from the last setup call to get the input method service.
     */
    private void showSoftKeyboardInternal(boolean shouldShow) {
        final InputMethodManager imm = (InputMethodManager)
                activityWeakReference.get().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (shouldShow) {
            // The input method only serves the focused view.
            editText.requestFocus();
            imm.showSoftInput(editText, 0);
        } else {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * With the cursor after the placeholder, typed characters are appended to it and a backspace
     * deletes it, which is what afterTextChanged detects.
     */
    private void resetText() {
        editText.setText("X");
        editText.setSelection("X".length());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Example: typing 'a' gives "Xa", length 2, so 'a' is dispatched with KEYCODE_A. A
        // backspace leaves "", length 0, sent as KEYCODE_DEL with unicode 0. Pasting "hi" gives
        // "Xhi" and two events.
        final int length = editable.length();

        // Anything other than the single placeholder character means input happened
        if (length != 1) {
            if (length > 1) {
                // We have a new character
                final char[] chars = new char[length - 1];

                // Copy the characters after the placeholder
                editable.getChars(1, length, chars, 0);

                // Characters missing from the map, such as capitals, spaces and punctuation, go
                // out with key code 0, leaving only the unicode value to identify them.
                for (char character : chars) {
                    int keyCode = 0;
                    final Integer value = keyEventHashMap.get(character);
                    if (value != null) {
                        keyCode = value.intValue();
                    }
                    DispatchSoftKeyboardEvent(keyCode, character);
                }
            } else {
                DispatchSoftKeyboardEvent(KeyEvent.KEYCODE_DEL, 0);
            }

            // Restoring the placeholder re-enters this method with length 1, which ends the cycle
            // without another event.
            resetText();
        }

    }

    static HashMap<Character, Integer> createKeyEventHashMap() {
        HashMap<Character, Integer> keyEventHashMap = new HashMap<Character, Integer>();

        // Numbers
        keyEventHashMap.put('0', KeyEvent.KEYCODE_0);
        keyEventHashMap.put('1', KeyEvent.KEYCODE_1);
        keyEventHashMap.put('2', KeyEvent.KEYCODE_2);
        keyEventHashMap.put('3', KeyEvent.KEYCODE_3);
        keyEventHashMap.put('4', KeyEvent.KEYCODE_4);
        keyEventHashMap.put('5', KeyEvent.KEYCODE_5);
        keyEventHashMap.put('6', KeyEvent.KEYCODE_6);
        keyEventHashMap.put('7', KeyEvent.KEYCODE_7);
        keyEventHashMap.put('8', KeyEvent.KEYCODE_8);
        keyEventHashMap.put('9', KeyEvent.KEYCODE_9);
        keyEventHashMap.put('*', KeyEvent.KEYCODE_STAR);
        keyEventHashMap.put('#', KeyEvent.KEYCODE_POUND);

        // Letters
        keyEventHashMap.put('a', KeyEvent.KEYCODE_A);
        keyEventHashMap.put('b', KeyEvent.KEYCODE_B);
        keyEventHashMap.put('c', KeyEvent.KEYCODE_C);
        keyEventHashMap.put('d', KeyEvent.KEYCODE_D);
        keyEventHashMap.put('e', KeyEvent.KEYCODE_E);
        keyEventHashMap.put('f', KeyEvent.KEYCODE_F);
        keyEventHashMap.put('g', KeyEvent.KEYCODE_G);
        keyEventHashMap.put('h', KeyEvent.KEYCODE_H);
        keyEventHashMap.put('i', KeyEvent.KEYCODE_I);
        keyEventHashMap.put('j', KeyEvent.KEYCODE_J);
        keyEventHashMap.put('k', KeyEvent.KEYCODE_K);
        keyEventHashMap.put('l', KeyEvent.KEYCODE_L);
        keyEventHashMap.put('m', KeyEvent.KEYCODE_M);
        keyEventHashMap.put('n', KeyEvent.KEYCODE_N);
        keyEventHashMap.put('o', KeyEvent.KEYCODE_O);
        keyEventHashMap.put('p', KeyEvent.KEYCODE_P);
        keyEventHashMap.put('q', KeyEvent.KEYCODE_Q);
        keyEventHashMap.put('r', KeyEvent.KEYCODE_R);
        keyEventHashMap.put('s', KeyEvent.KEYCODE_S);
        keyEventHashMap.put('t', KeyEvent.KEYCODE_T);
        keyEventHashMap.put('u', KeyEvent.KEYCODE_U);
        keyEventHashMap.put('v', KeyEvent.KEYCODE_V);
        keyEventHashMap.put('w', KeyEvent.KEYCODE_W);
        keyEventHashMap.put('x', KeyEvent.KEYCODE_X);
        keyEventHashMap.put('y', KeyEvent.KEYCODE_Y);
        keyEventHashMap.put('z', KeyEvent.KEYCODE_Z);

        return keyEventHashMap;
    }

    /**
     * Implemented in native code; unicode is the typed character, or 0 for a delete.
     */
    private static native void DispatchSoftKeyboardEvent(int keyCode, int unicode);
}
