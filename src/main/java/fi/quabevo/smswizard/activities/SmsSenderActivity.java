/*
 * Hosts SmsSenderActivityFragment and handles the READ_PHONE_STATE permission for it. The fragment
 * asks for showPermissionRationale. Confirming that dialog requests the permission with request
 * code 1234, and a grant on that code makes the fragment resend its failed messages.
 */
package fi.quabevo.smswizard.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import fi.quabevo.smswizard.R;

public class SmsSenderActivity extends AppCompatActivity {

    /**
     * Works only when the fragment in R.id.fragment is an SmsSenderActivityFragment, and otherwise
     * does nothing.
     */
    private void retryFromFragment() {
        Fragment f = getFragmentManager().findFragmentById(R.id.fragment);

        if (f instanceof SmsSenderActivityFragment) {
            ((SmsSenderActivityFragment) f).resendFailedMessages();
        }
    }

    /**
     * The dialog is shown only on Jelly Bean or later, and its OK button starts the permission
     * request.
     */
    protected void showPermissionRationale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            new AlertDialog.Builder(this).setTitle(R.string.dialog_request_permission_title).setMessage(
                    R.string.dialog_request_phone_state_permission_message).setPositiveButton(
                    R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPhonePermission();
                        }
                    }).show();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected void requestPhonePermission() {
        String[] permissions = {Manifest.permission.READ_PHONE_STATE};
        requestPermissions(permissions, 1234);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_sender);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.activity_title_send);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1234, the code used by requestPhonePermission, is handled here. Any
        // other code goes to the superclass.
        if (requestCode == 1234) {
            if (grantResults != null) {
                // An empty result array means the request was interrupted, so nothing is resent.
                // Resending happens only when the first, and only, requested permission was
                // granted.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    retryFromFragment();
                }
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
