/*
 * Stand-in for the Umeng feedback service, which no registry serves and whose server is not here.
 * It opens a plain dialog to type feedback into; Send writes the text to the log instead of
 * posting it.
 */
package com.umeng.fb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;

public class UMFeedbackService {
    private static final String TAG = "UMFeedbackService";
    private static boolean sGoBackButtonVisible = false;

    public static void setGoBackButtonVisible() {
        sGoBackButtonVisible = true;
    }

    public static void openUmengFeedbackSDK(Context context) {
        final EditText text = new EditText(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle("Feedback")
                .setView(text).setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String feedback = text.getText().toString().trim();
                        if (feedback.length() > 0) {
                            Log.i(TAG, feedback);
                        }
                    }
                });
        if (sGoBackButtonVisible) {
            builder.setNegativeButton("Back", null);
        }
        builder.show();
    }
}
