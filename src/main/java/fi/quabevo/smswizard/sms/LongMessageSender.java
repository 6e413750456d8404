/*
 * Sends one text to one number, letting SmsManager split it into parts, and reports through a
 * callback once every part has a send result. Each send gets a fresh broadcast action from a
 * static counter, registers the receiver for that action alone, and hands the same PendingIntent
 * to every part. The receiver counts results until the count reaches the number of parts, then
 * unregisters and calls onComplete with true only when no part failed. One send at a time is
 * tracked: starting another resets the counters and drops the previous registration.
 */
package fi.quabevo.smswizard.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import fi.quabevo.smswizard.AppLog;

import java.util.ArrayList;

/**
 * Handles sending messages that may consist of multiple blocks, and ensuring
 * each block was sent successfully.
 */
public class LongMessageSender {

    public interface SendCallback {
        public void onComplete(boolean successful);
    }

    String sentAction;
    int sentCount;
    int failCount;
    int partCount;

    Context context;
    SmsManager smsManager;
    BroadcastReceiver receiver;
    SendCallback callback;

    /**
     * Shared by all instances so actions stay distinct across senders; the third send made uses
     * "fi.quabevo.smswizard.smssent_3".
     */
    static int sentCounter = 0;
    /**
     * Holds the result code of the latest failed part; successful parts leave it as it was.
     */
    int lastResultCode;

    public LongMessageSender(Context context, LongMessageSender.SendCallback sendCompleteCallback) {
        this.context = context;
        this.callback = sendCompleteCallback;
        smsManager = SmsManager.getDefault();
        receiver = new SentStatusReceiver();
    }


    private void prepareReceiver(String action, int numParts) {
        // sentAction doubles as the registered flag, so the old registration is removed before the
        // new filter is added and the receiver is not registered twice.
        unregisterReceiver();
        context.registerReceiver(receiver, new IntentFilter(action));
        sentAction = action;
        partCount = numParts;
        sentCount = 0;
        failCount = 0;
        AppLog.log("LongMessageSender.prepareReceiver done");
    }


    private void sendParts(String number, ArrayList<String> messageParts) {
        int numParts = messageParts.size();

        AppLog.log("LongMessageSender.sendMessageParts - num parts: " + numParts);

        sentCounter++;
        String action = "fi.quabevo.smswizard.smssent_" + sentCounter;

        Intent intent = new Intent(action);
        // The distinct action makes this PendingIntent differ from those of earlier sends, so
        // their results do not match the new filter.
        PendingIntent sentResultIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(numParts);
        for (int i = 0; i < numParts; i++) {
            sentIntents.add(sentResultIntent);
        }

        prepareReceiver(action, numParts);

        AppLog.log("LongMessageSender.sendMessageParts... starting send");

        try {
            smsManager.sendMultipartTextMessage(number, null, messageParts, sentIntents, null);
        } catch (RuntimeException e) {
            // No result will come for a send that did not start; the caller handles the failure.
            unregisterReceiver();
            throw e;
        }
    }

    class SentStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int resultCode = getResultCode();
            boolean success = (resultCode == Activity.RESULT_OK);
            onSentResult(action, success, resultCode);
        }

    }


    private void onSentResult(String action, boolean success, int resultCode) {

        if (action != null && action.equals(sentAction)) {
            AppLog.log("LongMessageSender.gotSentIntent - got a sent intent");
            sentCount++;
            if (!success) {
                failCount++;
                lastResultCode = resultCode;
            }
        } else {
            AppLog.log("LongMessageSender.gotSentIntent - got an invalid sent intent");
        }
        // For three parts answering OK, failure, OK, sentCount reaches 3 with failCount 1, so
        // onComplete(false) runs and lastResultCode holds the second part's code.
        if (sentCount >= partCount) {
            notifyComplete(failCount == 0);
        }
    }


    private void notifyComplete(boolean success) {
        if (success)
            AppLog.log("LongMessageSender.messageSendComplete - all parts successfully sent");
        else
            AppLog.log("LongMessageSender.messageSendComplete - send failed");

        unregisterReceiver();
        if (callback != null)
            callback.onComplete(success);
    }

    private void unregisterReceiver() {
        if (sentAction != null) {
            context.unregisterReceiver(receiver);
            sentAction = null;
        }
    }

    public int getLastResultCode() {
        return lastResultCode;
    }

    public void sendMessage(String number, String message) {
        ArrayList<String> messageParts = smsManager.divideMessage(message);
        sendParts(number, messageParts);
    }
}
