package fi.quabevo.smswizard.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import fi.quabevo.smswizard.AppLog;
import fi.quabevo.smswizard.diagnostics.ErrorLogWriter;
import fi.quabevo.smswizard.sms.BatchJobStatus;
import fi.quabevo.smswizard.sms.PhoneNumberGroup;
import fi.quabevo.smswizard.sms.SmsBatchJob;

/**
 * Service that runs one SMS batch job at a time and relays job events to the bound binder.
 */
public class SmsBatchService extends Service implements SmsBatchJob.JobListener {

	private SmsBatchBinder binder;
	private SmsBatchJob job;
	private volatile boolean running;
	private ErrorLogWriter errorLogWriter;

	@Override
	public void onStatusChanged() {
		binder.onStatusChanged();
	}

	@Override
	public void onJobDone() {
		AppLog.log("SmsBatchService.jobDone");
		errorLogWriter.deleteLogFile();
		if(job != null) {
			BatchJobStatus status = new BatchJobStatus(job);
			status.saveToPrefs(this, "bath_job_status");
			// Pending messages after completion mean some rows failed, so a report is written for
			// them.
			if (job.countPending() > 0) {
				AppLog.log("Job has failed messages, write info to log");
				errorLogWriter.writeReport(this, job.getMessage(), job.getEntries());
			}
		}
		stopSelf();
		// Cleared only after stopSelf, so a start command arriving in between is still ignored.
		running = false;
		binder.onJobDone();
	}

	public void cancelJob() {
		if(job != null) {
			job.cancel();
		}
	}

	/**
	 * Return true if this Service is running SMS batch sending job.
	 */
	public boolean isRunning() {
		return running;
	}

	/** Return the job object if running */
	public SmsBatchJob getJob() {
		return job;
	}

	@Override
	public IBinder onBind(Intent ignore) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		binder = new SmsBatchBinder(this);
		errorLogWriter = new ErrorLogWriter();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A second start command while a job runs is dropped, so its message and indices are lost.
		if(!running) {
			// Don't start processing again if already running
			if(intent != null) {
				// Set before the extras are checked, so an intent missing message or file leaves
				// running true with no job started.
				running = true;
				String message = intent.getStringExtra("message");
				String file = intent.getStringExtra("key_png_name");
				if(message != null && file != null) {
					AppLog.log("onStartCommand starting with msg " + message + " and file " + file);
					// Load phone numbers
					PhoneNumberGroup group = new PhoneNumberGroup(file);
					group.load();
					// Create job
					job = new SmsBatchJob(this, file, message, group.getEntries(), this);
					// Null means send every entry; an array means resend only those row indices.
					int[] resend = intent.getIntArrayExtra("key_resend_indices");
					if(resend == null) {
						// Start job
						AppLog.log("SmsBatchService - send all messages");
						job.start();
					} else {
						// Resending failed rows
						AppLog.log("SmsBatchService - resend failed messages");
						job.restartFailed(resend);
					}
					binder.notifyStarted();
				}
			}
		}
		// Sticky restarts deliver a null intent, which the check above skips.
		return START_STICKY;
	}

	/**
	 * Start the SMS batch job with these parameters.
	 */
	public static void startJob(Context ctx, String msg, String key) {
		startJob(ctx, msg, key, null);
	}

	/**
	 * Start the sms batch job with these parameters and resend the messages at the given indices.
	 * @param indices Indices of the messages to resend, or null to send all messages.
	 */
	public static void startJob(Context ctx, String msg, String key, int[] indices) {
		Intent intent = new Intent(ctx, SmsBatchService.class);
		intent.putExtra("message", msg);
		intent.putExtra("key_png_name", key);
		if(indices != null) {
			intent.putExtra("key_resend_indices", indices);
		}
		ctx.startService(intent);
	}

}
