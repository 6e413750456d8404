package fi.quabevo.smswizard.sms;

/**
 * Manages the state for an item that may be flagged.
 * This is used for group and entry actions.
 */
public class FlaggedItem {
	
	/**
	 * Starts out false; only the toggle and clear methods change it.
	 */
	private boolean flagged;
	
	public boolean isFlagged()
	{
		return flagged;
	}
	
	public void clearFlag()
	{
		flagged=false;
	}
	
	public void toggleFlag()
	{
		flagged=!flagged;
	}
}
