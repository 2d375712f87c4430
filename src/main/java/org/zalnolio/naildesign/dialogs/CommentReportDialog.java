/*
 * Shows a report dialog for one comment and, on Send, broadcasts a local "send_comment_report"
 * intent carrying the comment id and the label of the chosen radio button, leaving the handling to
 * whichever receiver listens for that action.
 */
package org.zalnolio.naildesign.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.zalnolio.naildesign.R;

public class CommentReportDialog extends DialogFragment {

    /**
     * The id travels in the fragment arguments, so it survives the fragment being recreated.
     */
    public static void show(int comment_id, FragmentManager manager) {
        CommentReportDialog dialog = new CommentReportDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("comment_id", comment_id);
        dialog.setArguments(bundle);
        dialog.show(manager, "comment_report");
    }

    /**
     * Holds the checked button's label; it starts empty but is filled as soon as the default
     * button is checked.
     */
    private String type = "";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        RadioGroup view = (RadioGroup)getLayoutInflater().inflate(R.layout.report_dialog_layout, null);
        // The listener is attached before the default check below, so that check fires it and sets
        // type.
        view.setOnCheckedChangeListener((group, checkedId) -> {
            RadioButton radioButton = view.findViewById(checkedId);
            type = radioButton.getText().toString();
        });

        view.check(R.id.violationReportType);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Report");
        builder.setView(view);
        builder.setPositiveButton("Send", (dialog, which) -> {
            Intent intent = new Intent("send_comment_report");
            Bundle bundle = getArguments();
            if (bundle != null) {
                // A missing key yields -1; with no arguments at all the extra is omitted.
                intent.putExtra("comment_id", bundle.getInt("comment_id", -1));
            }

            // The button's display text is sent as the report type, so changing its label changes
            // the value receivers get.
            intent.putExtra("report_type", type);

            LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
            dismiss();
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> dismiss());

        return builder.create();
    }
}
