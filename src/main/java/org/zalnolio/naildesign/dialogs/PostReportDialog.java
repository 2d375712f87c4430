/*
 * Asks for confirmation to report one post and, on Send, broadcasts a local "send_post_report"
 * intent with the post id; unlike the comment dialog, it offers no report type.
 */
package org.zalnolio.naildesign.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class PostReportDialog extends DialogFragment {

    /**
     * The post id is stored in the arguments, where the Send handler reads it back.
     */
    public static void show(int post_id, FragmentManager manager) {
        PostReportDialog dialog = new PostReportDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("post_id", post_id);
        dialog.setArguments(bundle);
        dialog.show(manager, "post_report");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Report");
        builder.setMessage("Report a violation");
        builder.setPositiveButton("Send", (dialog, which) -> {
            Intent intent = new Intent("send_post_report");
            Bundle bundle = getArguments();
            if (bundle != null) {
                // Stores -1 if the key is absent; with no arguments, the intent goes out with no
                // post_id extra, so receivers need their own default.
                intent.putExtra("post_id", bundle.getInt("post_id", -1));
            }
            LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
            dismiss();
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> dismiss());

        return builder.create();
    }
}
