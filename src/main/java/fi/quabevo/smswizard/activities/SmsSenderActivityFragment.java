/*
 * Shows each recipient's send state for an SMS batch job and the controls to cancel it or resend
 * failed messages. It binds to the batch service in onResume and unbinds in onPause. onConnected
 * takes the job from the running service, or rebuilds the last job from the status saved in
 * preferences when nothing is running. Service progress and done callbacks refresh the list and
 * the visibility of the cancel and failed-message views. Resending starts a new service job for
 * the pending entries. A failure that mentions READ_PHONE_STATE makes the host activity ask for
 * that permission.
 */
package fi.quabevo.smswizard.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import fi.quabevo.smswizard.AppLog;
import fi.quabevo.smswizard.R;
import fi.quabevo.smswizard.adapter.BatchStatusAdapter;
import fi.quabevo.smswizard.dialogs.HelpDialog;
import fi.quabevo.smswizard.diagnostics.ErrorLogEmailer;
import fi.quabevo.smswizard.service.BatchServiceConnection;
import fi.quabevo.smswizard.service.SmsBatchBinder;
import fi.quabevo.smswizard.service.SmsBatchService;
import fi.quabevo.smswizard.sms.BatchJobStatus;
import fi.quabevo.smswizard.sms.PhoneNumberEntry;
import fi.quabevo.smswizard.sms.PhoneNumberGroup;
import fi.quabevo.smswizard.sms.SmsBatchJob;

import java.util.List;

public class SmsSenderActivityFragment extends Fragment implements View.OnClickListener, SmsBatchBinder.BatchListener,
        BatchServiceConnection.ConnectionListener {

    private BatchStatusAdapter batchAdapter;
    private ListView confirmListView;
    private BatchServiceConnection serviceConnection;
    /**
     * The bound service, or null while unbound. Most methods use its null state to decide between
     * live and saved job data.
     */
    private SmsBatchBinder batchService;
    /**
     * The job rebuilt from saved preferences, used only when the service has no job. It is cleared
     * in onPause so each connection reloads it.
     */
    private SmsBatchJob batchJob;
    private Button cancelButton;
    private Button cancelJobButton;
    private View failedMessagesBox;
    private View failedInfoView;
    private Button failedInfoButton;
    private Button resendButton;

    public SmsSenderActivityFragment() {
    }

    /**
     * Returns null when there is no job or no entries. Setting a null adapter clears the list.
     */
    private BatchStatusAdapter createAdapter(SmsBatchJob job) {
        BatchStatusAdapter adapter = null;
        if (job != null) {
            List<PhoneNumberEntry> entries = job.getEntries();
            if (entries != null) {
                adapter = new BatchStatusAdapter(
                        getActivity(), R.layout.listitem_batchstatus, entries);
            }
        }

        return adapter;
    }

    private void setFailedViewsVisibility(int visibility) {
        AppLog.log("setFailViesVisibility " + visibility);
        // Either view may be missing from the inflated layout, so each one is checked before use.
        if (failedInfoView != null) {
            failedInfoView.setVisibility(visibility);
        }
        if (failedMessagesBox != null) {
            failedMessagesBox.setVisibility(visibility);
        }
    }

    /**
     * Clears the listener before unbinding, so the service stops calling back into this fragment.
     */
    private void detachBatchService() {
        if (batchService != null) {
            batchService.setListener(null);
        }
        serviceConnection.unbind(getActivity());
    }

    /**
     * Rebuilds the last job from the status saved under "bath_job_status". It loads the group by
     * name and marks every entry sent, then marks the saved failed indices as failed. For a group
     * of 5 with failed indices {1, 3}, entries 0, 2 and 4 stay sent and entries 1 and 3 are marked
     * failed. With no saved status or no group name, batchJob stays null.
     */
    private void loadJobFromPrefs() {
        batchJob = null;
        BatchJobStatus jobDetails = BatchJobStatus.loadFromPrefs(getActivity(), "bath_job_status");
        if (jobDetails != null) {
            String pngName = jobDetails.getPngName();
            String message = jobDetails.getMessage();
            int[] failedIndices = jobDetails.getFailedIndices();
            if (pngName != null) {
                PhoneNumberGroup savedGroup = new PhoneNumberGroup(pngName);
                savedGroup.load();
                batchJob = new SmsBatchJob(getActivity(), pngName, message, savedGroup.getEntries(), null);
                batchJob.markAllSent();
                if (failedIndices != null && failedIndices.length > 0) {
                    batchJob.markFailedIndices(failedIndices);
                }
            }

        }

    }

    private void showFailedInfoDialog() {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View infoView = inflater.inflate(R.layout.failedinfodialog, null);

        infoView.findViewById(R.id.failedinfodialog_button_view_more_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHelpPage();
            }
        });

        infoView.findViewById(R.id.failedinfodialog_button_email_log).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ErrorLogEmailer.sendErrorLog(getActivity());
            }
        });

        new AlertDialog.Builder(getActivity()).setTitle(R.string.failedinfodialog_title).setView(infoView).setPositiveButton(
                R.string.common_ok,
                null).show();
    }

    private void openHelpPage() {
        startActivity(new Intent(
                Intent.ACTION_VIEW, Uri.parse("http://sms-helper.example/sms/help.html")));
    }

    private void checkJobFinished() {
        if (batchService != null) {
            boolean jobSelected = batchService.isServiceRunning();
            if (!jobSelected) {
            }
        }
    }

    /**
     * While the service is sending, only the cancel bar is shown. After it stops, the
     * failed-message views appear only when the job still has pending entries: 2 pending gives
     * VISIBLE and 0 gives GONE. With no service bound, both are hidden.
     */
    private void updateViews() {
        if (batchService != null) {

            if (batchService.isServiceRunning()) {
                cancelButton.setVisibility(View.VISIBLE);
                setFailedViewsVisibility(View.GONE);
            } else {
                SmsBatchJob job = currentJob();
                int nPending = job != null ? job.countPending() : 0;
                cancelButton.setVisibility(View.GONE);
                setFailedViewsVisibility(nPending > 0 ? View.VISIBLE : View.GONE);

                // Runs only when the service is not sending, so a permission prompt cannot appear
                // in the middle of a batch.
                checkPhonePermission();

            }

        } else {
            cancelButton.setVisibility(View.GONE);
            setFailedViewsVisibility(View.GONE);
        }

    }

    /**
     * Prefers the live job from the service and falls back to the job loaded from preferences. It
     * returns null when neither exists.
     */
    private SmsBatchJob currentJob() {
        SmsBatchJob job = null;
        if (batchService != null) {
            job = batchService.getJob();
        }

        if (job == null) {
            job = batchJob;
        }

        return job;
    }

    /**
     * The pending entries of the current job are started as a new job, then the service is bound
     * again to follow it. It assumes currentJob() is not null.
     */
    private void resendPending() {
        // Unbinding first detaches this fragment from the old job, and the bind at the end
        // connects it to the one just started.
        detachBatchService();
        SmsBatchJob job = currentJob();
        int[] failedIndices = job.getPendingIndices();
        AppLog.log("resendPending - num failed messages: " + failedIndices.length);
        // With no pending indices no job is started, and the service is only rebound.
        if (failedIndices.length > 0) {
            // The new job refers to the old one by its job id and sends only the given indices.
            SmsBatchService.startJob(getActivity(), job.getMessage(), job.getJobId(), failedIndices);
        }
        serviceConnection.bind(getActivity());

    }

    private void stopBatch() {
        if (batchService != null) {
            batchService.cancelJob();
        }
    }

    /**
     * Only the first entry is inspected. If it failed with an error message that contains
     * "READ_PHONE_STATE", and the permission is still not granted, the host activity shows its
     * rationale dialog. The cast assumes this fragment is always hosted by SmsSenderActivity.
     */
    private void checkPhonePermission() {
        SmsBatchJob job = currentJob();
        SmsSenderActivity activity = (SmsSenderActivity) getActivity();
        if (job != null && activity != null) {
            List<PhoneNumberEntry> entries = job.getEntries();
            PhoneNumberEntry firstEntry = null;
            if (entries != null && entries.size() > 0) {
                firstEntry = entries.get(0);
            }
            if (firstEntry != null && firstEntry.getState() == PhoneNumberEntry.SendState.FAILED) {
                String errorMessage = firstEntry.getErrorMessage();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                        && errorMessage != null && errorMessage.contains("READ_PHONE_STATE")) {
                    // Looks like the user denied access to the phone state
                    int permissionStatus = android.support.v4.content.ContextCompat.checkSelfPermission(
                            activity, Manifest.permission.READ_PHONE_STATE);
                    if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                        activity.showPermissionRationale();
                    }
                }
            }
        }
    }

    /**
     * Called on service progress and completion. It redraws the entry states, then recomputes
     * which controls are visible.
     */
    public void refreshList() {
        if (batchAdapter != null) {
            batchAdapter.refresh();
        }

        updateViews();
    }

    @Override
    public void onConnected(SmsBatchBinder batchService) {
        AppLog.log("SmsSenderActivity.serviceConnected");
        this.batchService = batchService;
        if (this.batchService != null) {
            this.batchService.setListener(this);
        }

        SmsBatchJob job = null;
        // First try getting the job from the running service
        if (this.batchService != null && this.batchService.isServiceRunning()) {
            job = this.batchService.getJob();
            if (job != null) {
                AppLog.log("Got job from service");
                batchAdapter = createAdapter(job);
                if (batchAdapter != null) {
                    confirmListView.setAdapter(batchAdapter);
                    batchAdapter.refresh();
                }
            }

        }

        if (job == null) {
            AppLog.log("No job from service");
            // Ok, try loading the saved job status
            loadJobFromPrefs();

            // Even if no job was loaded, it should clean up the empty list
            if (batchJob != null) {
                batchAdapter = createAdapter(batchJob);
            } else {
                batchAdapter = null;
            }
            confirmListView.setAdapter(batchAdapter);
        }
        checkJobFinished();
        updateViews();
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onProgress() {
        AppLog.log("onSmsBatchServiceChanged");
        refreshList();
    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onJobDone() {
        AppLog.log("onSmsBatchServiceDone");
        refreshList();
        checkJobFinished();
    }

    /**
     * Entry point used by SmsSenderActivity after the permission is granted. It does nothing
     * without a job or when no entries are pending, which keeps resendPending's non-null
     * assumption.
     */
    public void resendFailedMessages() {
        SmsBatchJob job = currentJob();
        if (job != null) {
            if (job.countPending() > 0) {
                resendPending();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == cancelButton) {
            stopBatch();
        } else if (v == cancelJobButton) {
            resendPending();
        } else if (v == failedInfoButton) {
            showFailedInfoDialog();
        } else if (v == resendButton) {
            resendPending();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_main, menu);
        // Reuses the main menu but hides the templates action on this screen.
        menu.findItem(R.id.action_templates).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sms_sender, container, false);
        // The connection is created here, so onResume's bind and detachBatchService depend on the
        // view having been created first.
        serviceConnection = new BatchServiceConnection(this);
        confirmListView = (ListView) rootView.findViewById(R.id.confirmsend_listview);

        cancelButton = (Button) rootView.findViewById(R.id.cancelbar_cancel_button);
        cancelButton.setOnClickListener(this);

        failedMessagesBox = rootView.findViewById(R.id.failedmessagesbox);
        failedInfoButton = (Button) rootView.findViewById(R.id.failedmessagebox_info_button);
        if (failedInfoButton != null) {
            failedInfoButton.setOnClickListener(this);
        }

        resendButton = (Button) rootView.findViewById(R.id.failedmessagebox_resend_button);
        if (resendButton != null) {
            resendButton.setOnClickListener(this);
        }
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_help:
                HelpDialog helpDialog = HelpDialog.newInstance(R.layout.help_sender);
                helpDialog.show(getFragmentManager(), "helpDialog");
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onPause() {
        // Unbinds and drops the saved job, so the next onConnected rebuilds its state from the
        // service or from preferences.
        detachBatchService();
        batchJob = null;
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        serviceConnection.bind(getActivity());

    }
}
