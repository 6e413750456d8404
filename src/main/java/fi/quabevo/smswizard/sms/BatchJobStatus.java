/*
 * Captures a batch job's id, its message text and the indices of its entries not yet sent, and
 * writes or reads them as three strings in a named SharedPreferences file. The index array is
 * stored as one comma-joined string, built by joinIndices and parsed back by splitIndices. Loading
 * yields null unless both the id and the message are stored, so a missing file reads as no saved
 * job.
 */
package fi.quabevo.smswizard.sms;

import android.content.Context;
import android.content.SharedPreferences;

import fi.quabevo.smswizard.AppLog;

/**
 * Saves status for a batch job. Can be saved into SharedPreferences, and loaded from there.
 */
public class BatchJobStatus {
	
	
	String pngName;
	String message;
	int[] failedIndices;
	
	private BatchJobStatus() {
	}
	
	public BatchJobStatus(SmsBatchJob job)
	{
		this.pngName=job.getJobId();
		this.message=job.getMessage();
		// Pending indices are those of every entry not in the SENT state, so FAILED, IDLE and
		// SENDING entries are all recorded.
		this.failedIndices=job.getPendingIndices();
	}
	
	private BatchJobStatus(String pngName, String message, int[] failedIndices)
	{
		this.pngName=pngName;
		this.message=message;
		this.failedIndices=failedIndices;
	}

	private static String joinIndices(int[] indices)
	{
		String key;
		
		// A null or empty array gives null instead of a string; for {3, 7} the loop yields "3,7".
		int len = (indices!=null) ? indices.length : 0;
		if (len>0) {
			StringBuilder buf=new StringBuilder();
			for (int i=0;i<len;i++) {
				if (i!=0) {
					buf.append(",");
				}
				buf.append(indices[i]);
			}
			key=buf.toString();
		}
		else {
			key=null;
		}
		return key;
	}
	
	public static int[] splitIndices(String indexStr)
	{
		int[] indices;
		
		if (indexStr!=null) {
			String[] lst=indexStr.split(",");
			int len=lst.length;
			indices=new int[len];
			for (int i=0;i<len;i++) {
				try {
					// A piece that is not an integer leaves 0 in its slot, since the array starts
					// zeroed and the error is ignored.
					indices[i]=Integer.parseInt(lst[i]);
				}
				catch (Throwable error) {
					
				}
			}
		}
		else {
			indices=null;
		}
		return indices;
	}
	
	public String getPngName() {
		return pngName;
	}
	
	public static BatchJobStatus loadFromPrefs(Context context, String name)
	{
		BatchJobStatus status=null;
		String png,message,failedStr;
		SharedPreferences prefs=context.getSharedPreferences(name, Context.MODE_PRIVATE);
		png=prefs.getString("key_png_name", null);
		message=prefs.getString("message", null);
		failedStr=prefs.getString("key_failed_indices", null);
		if (png==null || message==null) {
			AppLog.log("BatchJobStatus.createFromPrefs - no stored status");
		}
		else {
			AppLog.log("BatchJobStatus.createFromPrefs - got a status");
			status=new BatchJobStatus(png, message, splitIndices(failedStr));
		}
		return status;		
	}
	
	public void saveToPrefs(Context context, String name) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		AppLog.log("BatchJobStatus.storeToPrefs");
		prefs=context.getSharedPreferences(name, Context.MODE_PRIVATE);
		editor=prefs.edit();
		editor.putString("key_png_name", pngName);
		editor.putString("message", message);
		editor.putString("key_failed_indices", joinIndices(failedIndices));
		editor.commit();
	}
	
	public String getMessage() {
		return message;
	}
	
	public int[] getFailedIndices() {
		return failedIndices;
	}
}
