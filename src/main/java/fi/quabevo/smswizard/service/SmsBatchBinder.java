package fi.quabevo.smswizard.service;

import android.os.Binder;

import fi.quabevo.smswizard.sms.SmsBatchJob;

/**
 * Binder handed to bound clients; forwards job events to at most one listener.
 */
public class SmsBatchBinder extends Binder implements SmsBatchJob.JobListener {

	private BatchListener listener;
	private SmsBatchService service;

	public interface BatchListener {
		public void onProgress();
		public void onStarted();
		public void onJobDone();
	}

	public SmsBatchBinder(SmsBatchService service) {
		this.service = service;
	}

	/**
	 * Job progress is reported to the listener as onProgress.
	 */
	@Override
	public void onStatusChanged() {
		if(listener != null) {
			listener.onProgress();
		}
	}

	/**
	 * Set listener to receive progress callbacks (may be null).
	 */
	public void setListener(BatchListener listener) {
		this.listener = listener;
	}

	@Override
	public void onJobDone() {
		if(listener != null) {
			listener.onJobDone();
		}
	}

	/**
	 * Returns true if the service is still running.
	 */
	public boolean isServiceRunning() {
		return service.isRunning();
	}

	/**
	 * Return the batch object if it's available.
	 */
	public SmsBatchJob getJob() {
		return service.getJob();
	}

	public void cancelJob() {
		service.cancelJob();
	}

	/**
	 * Called by service to notify this binder that the job has been started.
	 */
	public void notifyStarted() {
		if(listener != null) {
			listener.onStarted();
		}
	}

}
