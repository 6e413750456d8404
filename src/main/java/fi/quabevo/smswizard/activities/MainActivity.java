/*
 * Keeps the main layout hidden until runtime permissions are granted. On Jelly Bean or newer,
 * onCreate checks read-storage and send-SMS permissions and, if either is missing, starts a
 * request cycle; the layout appears only once all requested permissions come back granted. A
 * denial shows a reusable explanation dialog whose OK button restarts the cycle, and each denial
 * is reported to the analytics tracker.
 */
package fi.quabevo.smswizard.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fi.quabevo.smswizard.AppLog;
import fi.quabevo.smswizard.R;
import fi.quabevo.smswizard.SmswizardApplication;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Built once and reused; shown after each denial and dismissed once everything is granted.
     */
    private AlertDialog permissionDialog;
    /**
     * Analytics tracker taken from the application object, used to report denied permissions.
     */
    private Tracker tracker;

    private void createPermissionDialog() {
        permissionDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_request_permission_title)
                .setMessage(R.string.app_doesnt_work_without_permission)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkPermissions();
                    }
                }).create();
    }

    /**
     * When the system says a rationale is due for either permission, an explanation is shown first
     * and the request follows on OK; otherwise the request goes out at once.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermissions() {
        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_request_permission_title)
                    .setMessage(R.string.dialog_request_core_features_message)
                    .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestMissingPermissions();
                        }
                }).show();
        } else {
            requestMissingPermissions();
        }
    }

    /**
     * Requests every one of the three permissions not yet granted in one call with request code 2,
     * which onRequestPermissionsResult matches. Example: with only SEND_SMS missing the array
     * holds just that entry; with none missing no request is made.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestMissingPermissions() {
        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int smsPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS);
        List<String> missingPermissions = new ArrayList<>();
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (readPermission != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (smsPermission != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.SEND_SMS);
        }
        if (!missingPermissions.isEmpty()) {
            requestPermissions(missingPermissions.toArray(new String[0]),
                    2);
        }
    }

    private void showMainLayout() {
        setContentView(R.layout.activity_main);
    }

    /**
     * The permission dialog is created before checkPermissions because the result callback may
     * need to show it; below Jelly Bean the main layout is shown with no checks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tracker = ((SmswizardApplication)getApplication()).getTracker();

        android.support.v7.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.app_shortname);

            // The logo is set in the action bar only on Ice Cream Sandwich or newer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                AppLog.log("Setting logo");
                ab.setLogo(R.drawable.smswizard_icon);
                ab.setDisplayShowHomeEnabled(true);
                ab.setDisplayUseLogoEnabled(true);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            int readStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            int sendSms = ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS);

            if (readStorage != PackageManager.PERMISSION_GRANTED || sendSms != PackageManager.PERMISSION_GRANTED) {
                if (permissionDialog == null) {
                    createPermissionDialog();
                }
                checkPermissions();

            } else {
                if (permissionDialog != null && permissionDialog.isShowing()) {
                    permissionDialog.dismiss();
                }
                showMainLayout();
            }
        } else {
            showMainLayout();
        }
    }



    /**
     * Any single denial shows the explanation dialog, logs a Permissions/Denied event labelled
     * with that permission and returns without the main layout. If every result is granted, or the
     * result array is empty, the dialog is dismissed and the main layout shown.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        switch (code) {
            case 2:
                for (int i = 0; i < results.length; ++i) {
                    if (results[i] != PackageManager.PERMISSION_GRANTED) {
                        permissionDialog.show();
                        tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Permissions")
                            .setAction("Denied")
                            .setLabel(permissions[i]).build());
                        return;
                    }
                }
                if (permissionDialog != null && permissionDialog.isShowing()) {
                    permissionDialog.dismiss();
                }
                showMainLayout();
        }

    }


}
