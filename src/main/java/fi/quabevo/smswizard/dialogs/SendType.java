/*
 * String keys naming where the message dialog was opened from; MessageDialog.newInstance compares
 * them to choose its prefill.
 */
package fi.quabevo.smswizard.dialogs;

public class SendType {
    public static String newMessageKey = "newMessage";
    public static String prevTextKey = "prevText";
    public static String templateKey = "template";
    public static String templateNotSubscribedKey = "template_notsubscribed";
}
