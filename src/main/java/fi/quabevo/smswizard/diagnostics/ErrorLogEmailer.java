/*
 * Opens an app chooser for an e-mail whose subject is the failure dialog's title and whose
 * attachment is the report file, given as a file URI.
 */
package fi.quabevo.smswizard.diagnostics;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import fi.quabevo.smswizard.R;

/**
 * Hands the error report that ErrorLogWriter wrote to an e-mail app.
 */
public class ErrorLogEmailer {

    public static void sendErrorLog(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle e-mail.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.failedinfodialog_title));
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(ErrorLogWriter.getLogFile()));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.failedinfodialog_email_log)));
    }
}
