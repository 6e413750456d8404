/*
 * Runs one send job: the same message goes to each entry of a copied list, one entry at a time, on
 * the Handler of the thread that built the job. sendNext steps the index, skips entries that are
 * not IDLE, marks bad numbers or send errors as failed, and otherwise starts a LongMessageSender
 * send whose onComplete result marks the entry and schedules the next step. Listeners hear of each
 * state change and of the end. restartFailed resends chosen indices by marking everything SENT
 * first, and getPendingIndices feeds BatchJobStatus with the entries not yet sent.
 */
package fi.quabevo.smswizard.sms;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;

import fi.quabevo.smswizard.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends a job of text messages. Cancelling/aborting is possible in two ways:
 * 
 * - Soft: cancel() is called, it will cancel anything scheduled after this point in time.
 *   Is not guaranteed to abort sending a message in the middle
 * - Hard: calling code sets status to failed for all remaining message records
 */
public class SmsBatchJob 
	implements LongMessageSender.SendCallback
{

	public static interface JobListener {

		void onStatusChanged();

		void onJobDone();
	}

	public static enum JobState {
		IDLE,
		RUNNING,
		DONE
	}
	
	private class JobRunnable implements Runnable {
		
		public void run() {
			sendNext();
		}
	}


	private JobRunnable nextRunnable;
	private String message;
	private List<PhoneNumberEntry> entries=new ArrayList<PhoneNumberEntry>();
	private PhoneNumberEntry currentEntry;
	private JobListener listener;
	private String jobId;
	private JobState state;
	private Context context;
	private LongMessageSender sender;
	private Handler handler;
	private SharedPreferences prefs;
	private boolean cancelled;
	private int index;


	public SmsBatchJob(Context context, String jobId, String message, List<PhoneNumberEntry> entries, JobListener listener) {
		
		// Only the list is copied; the entry objects are shared with the caller, who sees their
		// state changes.
		this.entries.addAll(entries);
		this.message=message;
		this.context=context;
		// A Handler made this way binds to the constructing thread's Looper, so the steps run on
		// that thread, which must have one.
		this.handler=new Handler();
		this.nextRunnable=new JobRunnable();
		this.listener=listener;
		this.jobId=jobId;
		this.state=JobState.IDLE;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		this.sender=new LongMessageSender(this.context,this);
	}

	private void scheduleNext(long milliSecondsDelay)
	{
		AppLog.log("SmsBatchJob.sendNextMessageAfter "+milliSecondsDelay);
		// Removing first drops any step still waiting before this one is queued.
		handler.removeCallbacks(nextRunnable);
		handler.postDelayed(nextRunnable, milliSecondsDelay);
	}
	
	
	private static boolean isPending(PhoneNumberEntry pe) {
		return (pe.getState()!=PhoneNumberEntry.SendState.SENT);
	}
	
	private static boolean isValidNumber(String number) {
		return PhoneNumberUtils.isGlobalPhoneNumber(number);
	}

	private void startJob()
	{
		cancelled=false;
		// Starting at -1 lets the first sendNext land on index 0.
		index=-1;
		state=JobState.RUNNING;
		sendNext();		
	}
	
	private void sendNext()
	{
		index++;
		boolean delayNeeded=false;
		boolean sendAttempt=false;

		if (cancelled || entries==null || index>=entries.size()) {
			finishJob();
		}
		else {
			SmsManager sm = SmsManager.getDefault();

			String destNumber;
			String originalNumber;

			try {
				currentEntry = entries.get(index);
			}
			catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
				currentEntry=null;
			}
			if (currentEntry != null) {
				originalNumber = currentEntry.getNumber();
				destNumber= PhoneNumberNormalizer.normalizeNumber(originalNumber);

				AppLog.log("original phone number: " + originalNumber + ", after filtering: " + destNumber);
				// Skipping non-IDLE entries is what limits restartFailed to the indices it reset.
				if (currentEntry.getState()!=PhoneNumberEntry.SendState.IDLE) {
					AppLog.log("Phone number status is not idle, skip send.");
				}
				else if (sm!=null && isValidNumber(destNumber)) {
					try {
						AppLog.log("SmsBatchJob sending message to number " + destNumber);
						currentEntry.markSending();
						notifyStatusChanged();
						
						sender.sendMessage(destNumber,message);
						sendAttempt=true;
					} catch (Throwable ex) {
						AppLog.log("SmsBatchJob exception in sendtextmessage");
						
						delayNeeded=true;
						// Code 101 marks a send that threw, 100 an invalid number and 102 an index
						// given to markFailedIndices; failures reported through onComplete store
						// the sender's last result code.
						currentEntry.markFailed(101,ex.toString());
						notifyStatusChanged();
						
						//if we have no READ_PHONE_STATE permission, interrupt the loop
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							if(ex instanceof SecurityException) {
								String msg=ex.getMessage();
								if (msg!=null && msg.contains("READ_PHONE_STATE")) {
									// Cancelling ends the job at the next step, after the 2-second
									// wait.
									cancel();
								}
							}
						}
					}
				}
				else {
					AppLog.log("SmsBatchJob number " + destNumber + "was not valid");
					currentEntry.markFailed(100,null);
					notifyStatusChanged();
				}
				// After a started send nothing is queued here; onComplete schedules the next step.
				if (!sendAttempt) 
				{
					AppLog.log("SmsBatchJob posting nextmessage");
					if (delayNeeded) {
						scheduleNext(2000);		
					}
					else {
						handler.post(nextRunnable);
					}
				}
			}
			else
			{
				finishJob();
			}
		}
	}

	private void notifyStatusChanged() {
		AppLog.log("list status changed");
		if (listener != null) {
			AppLog.log("list status listener was not null");
			listener.onStatusChanged();
		}
	}
	
	private void finishJob()
	{
		AppLog.log("Job done");
		state=JobState.DONE;
		if (listener!=null) {
			listener.onJobDone();
		}
	}
	
	private void incrementSentCount()
	{	
		SharedPreferences.Editor editor= prefs.edit();
		// Counts job starts, not messages: start adds one per call, restartFailed adds none.
		editor.putInt("sent_sms_amount", prefs.getInt("sent_sms_amount", 0) +1 );
		editor.commit();
	}
		
	public String getJobId()
	{
		return jobId;
	}
	

	@Override
	public void onComplete(boolean successful) {
		long delayMilliSeconds=500;

		// A success waits 500 ms before the next entry, a failure 2000 ms.
		if (successful) {
			currentEntry.markSent();
		}
		else {
			currentEntry.markFailed(sender.getLastResultCode(), null);
			delayMilliSeconds=2000;
			AppLog.log("sendMessageDone - fail result code: " + sender.getLastResultCode());
		}
		notifyStatusChanged();
		scheduleNext(delayMilliSeconds);
	}

	
	public void restartFailed(int[] indices)
	{
		AppLog.log("Job restart - resend failed messages");
		// Everything becomes SENT, then only the given in-range indices go back to IDLE, so
		// sendNext skips all other entries.
		markAllSent();
		resetIndices(indices);
		startJob();
	}
	
	public void start() {
		AppLog.log("Job start");
		resetAllIdle();
		incrementSentCount();
		startJob();
	}
	
	public void resetIndices(int[] indices)
	{
		int len=entries.size();
		// Indices outside the list are ignored, here and in markFailedIndices.
		for (int pos : indices) {
			if (pos>=0 && pos<len) {
				entries.get(pos).markIdle();
			}
		}
	}
	
	public void cancel() {
		cancelled=true;
	}
	
	public void markFailedIndices(int[] indices)
	{
		int len=entries.size();
		for (int pos : indices) {
			if (pos>=0 && pos<len) {
				entries.get(pos).markFailed(102, null);
			}
		}
	}
	
	public List<PhoneNumberEntry> getEntries()
	{
		return entries;
	}
	
	public String getMessage() {
		return message;
	}
	
	public int countPending() {
		int count=0;
		// Anything not SENT counts, including SENDING and FAILED entries.
		for (PhoneNumberEntry pe : entries) {
			if (isPending(pe)) {
				count++;
			}
		}
		return count;		
	}
	
	public int[] getPendingIndices() {
		int count=countPending();
		int[] indices=new int[count];
		int len=entries.size();
		
		count=0;
		// With states SENT, FAILED, IDLE, the count is 2 and this pass fills [1, 2].
		for (int i=0;i<len && count<indices.length;i++) {
			if (isPending(entries.get(i))) {
				indices[count++]=i;
			}
		}
		return indices;
	}
	
	public void resetAllIdle() {
		for (PhoneNumberEntry pe : entries) {
			pe.markIdle();
		}
	}
	
	public void markAllSent() {
		for (PhoneNumberEntry pe : entries) {
			pe.markSent();
		}
	}
}
