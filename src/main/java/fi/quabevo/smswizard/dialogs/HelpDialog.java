/*
 * Shows a help screen: the caller picks the layout resource, which is stored in the fragment
 * arguments so it survives re-creation. The layout is inflated into an OK-only dialog.
 */
package fi.quabevo.smswizard.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import fi.quabevo.smswizard.R;

public class HelpDialog extends DialogFragment {

    public static HelpDialog newInstance(int layoutResource) {
        HelpDialog dialog = new HelpDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("layout", layoutResource);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int layout = getArguments().getInt("layout");
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // If the layout has the privacy-policy view, LinkMovementMethod makes the links in its
        // text clickable. Layouts without that view are shown unchanged.
        View view = inflater.inflate(layout, null);
        View privacyLink = view.findViewById(R.id.help_privacy_policy_link);
        if (privacyLink != null) {
            TextView textView = (TextView) privacyLink;
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.common_title_help)
                .setView(view)
                .setPositiveButton(R.string.common_ok, null)
                .create();
    }
}
