/*
 * Keeps the last message text under one key in a private preferences file named "messageEditor";
 * getPreviousText returns null until a text has been saved.
 */
package fi.quabevo.smswizard.sms;

import android.content.Context;
import android.content.SharedPreferences;

public class MessagePrefs {


	public static String getPreviousText(Context context)
	{
		SharedPreferences prefs=getTextPrefs(context);
		return prefs.getString("prevText",null);
	}
	
	public static void savePreviousText(Context context, String text)
	{
		SharedPreferences prefs=getTextPrefs(context);
		SharedPreferences.Editor editor=prefs.edit();
		editor.putString("prevText", text);
		editor.commit();
	}
	
	private static SharedPreferences getTextPrefs(Context context) {
		return context.getSharedPreferences("messageEditor", Context.MODE_PRIVATE);
	}
}
