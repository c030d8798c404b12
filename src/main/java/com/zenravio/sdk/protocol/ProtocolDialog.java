/*
 * Builds an AlertDialog over the given activity and shows it at once. Its two buttons send the
 * user's choice either to the listener or to finishing the activity.
 */
package com.zenravio.sdk.protocol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * The consent dialog shown before the game: agreeing tells the listener, declining closes the
 * activity that asked.
 */
public class ProtocolDialog {
    public static void showDialog(final Activity activity, boolean cancelable, final IProtocolListener listener) {
        // When cancelable is true, Back or a touch outside can close the dialog without a button
        // press; then neither handler runs, so the listener is not told and the activity stays
        // open.
        new AlertDialog.Builder(activity)
                .setTitle("用户协议与隐私政策")
                .setMessage("请阅读并同意用户协议与隐私政策后进入游戏。")
                .setCancelable(cancelable)
                .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onAgreed();
                    }
                })
                .setNegativeButton("不同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Only the activity is finished on decline; the listener gets no call.
                        activity.finish();
                    }
                })
                .show();
    }
}
