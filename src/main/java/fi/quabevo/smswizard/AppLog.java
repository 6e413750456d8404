/*
 * Writes debug messages to the Android log under the fixed tag smswizard.
 */
package fi.quabevo.smswizard;

import android.util.Log;

public class AppLog {


  public static void log(String message) {
    Log.d("smswizard", message);
  }




}
