package com.drarevan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Message box shown by AthenaNativeActivity.ShowMessageBox. Its one button hands the callback
 * cookie back to native code.
 */
public class AthenaAlertDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read from the arguments, so a recreated fragment shows the same box.
        Bundle args = getArguments();
        final String callbackCookie = args.getString("callbackCookie");
        // Closed only through the button, so the cookie always reaches native code.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        nativeOnMessageBoxClosed(callbackCookie);
                    }
                })
                .create();
    }

    private static native void nativeOnMessageBoxClosed(String callbackCookie);
}
