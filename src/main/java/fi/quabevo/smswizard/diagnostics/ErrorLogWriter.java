/*
 * Keeps the batch error report at one fixed path under external storage: getLogFile builds the
 * path, writeReport replaces the file's content and deleteLogFile removes it.
 */
package fi.quabevo.smswizard.diagnostics;

import android.content.Context;
import android.os.Environment;

import fi.quabevo.smswizard.AppLog;
import fi.quabevo.smswizard.sms.PhoneNumberEntry;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

/**
 * Writes a readable report of a batch job that ended with unsent entries. The report lies beside
 * the group folder, not in it, so it is never taken for a group.
 */
public class ErrorLogWriter {

    public static File getLogFile() {
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                + "quabevo" + File.separator + "smswizard_errorlog.txt");
    }

    public void deleteLogFile() {
        File file = getLogFile();
        // A missing file counts as deleted; only a failed delete of an existing file is logged.
        if (file.exists() && !file.delete()) {
            AppLog.log("Could not delete " + file);
        }
    }

    public void writeReport(Context context, String message, List<PhoneNumberEntry> entries) {
        File file = getLogFile();
        // Creates the quabevo folder if needed; the result is not checked, so a failure shows up
        // as the IOException below.
        file.getParentFile().mkdirs();
        // FileWriter without append truncates, so each report replaces the last;
        // try-with-resources closes it even when a write fails.
        try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
            out.println("Application: " + context.getPackageName());
            out.println("Message: " + message);
            out.println("Recipients: " + entries.size());
            for (PhoneNumberEntry entry : entries) {
                // One line per entry, for example "Zed, 040-1: " followed by its state, error code
                // and error message.
                out.println(entry.getName() + ", " + entry.getNumber() + ": " + entry.getState()
                        + ", error code " + entry.getErrorCode() + ", error message " + entry.getErrorMessage());
            }
        } catch (IOException e) {
            // Failures are logged, not thrown, so the caller never learns of them.
            AppLog.log("Could not write error report: " + e);
        }
    }
}
