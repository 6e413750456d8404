/*
 * One recipient: a number and a name, plus the send state and the error code and text of the last
 * failure.
 */
package fi.quabevo.smswizard.sms;

import java.io.Serializable;
import java.util.Comparator;

public class PhoneNumberEntry extends FlaggedItem implements Serializable {
	
	public static enum SendState {
		IDLE,
		SENDING,
		SENT,
		FAILED;
	}
	
	private String name;
	private String number;
	private int errorCode;
	private String errorMessage;
	private SendState state;
	
	/**
	 * Leaves every field unset, including state, which is then null rather than IDLE.
	 */
	public PhoneNumberEntry() {		
	}
	
	public PhoneNumberEntry(String number, String name) {
		super();
		this.number=number;
		this.name=name;
		this.state=SendState.IDLE;
	}
	
	public String getName() {
		return name;
	}
	
	
	public void markFailed(int errorCode, String message)
	{
		// Only this method writes the error fields, so later markIdle or markSent calls keep the
		// old code and text.
		state=SendState.FAILED;
		this.errorCode=errorCode;
		this.errorMessage=message;
	}

	public String getNumber() {
		return number;
	}
	
	public void markIdle() {
		state=SendState.IDLE;
	}
	
	public void markSending() {
		state=SendState.SENDING;
	}
	
	public void markSent() {
		state=SendState.SENT;
	}
	
	public SendState getState() {
		return state;
	}
	
	public int getErrorCode() {
		return errorCode;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public static class NameComparator implements Comparator {

		public int compareByName(PhoneNumberEntry pn1, PhoneNumberEntry pn2) {
			// A null entry or a null name sorts as an empty string, so unnamed entries come first
			// in the case-insensitive order.
			String name1 = (pn1!=null) ? pn1.getName() : "";
			String name2 = (pn2!=null) ? pn2.getName() : "";
			if (name1==null) {
				name1="";
			}
			if (name2==null) {
				name2="";
			}
			return name1.compareToIgnoreCase(name2);
		}
		
		public int compare(Object o1, Object o2)
		{
			return compareByName((PhoneNumberEntry)o1, (PhoneNumberEntry)o2);
		}
	}
}
