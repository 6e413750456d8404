/*
 * Application subclass that lazily builds one Google Analytics tracker from the global_tracker XML
 * configuration, with exception reporting and automatic activity tracking turned on. The method is
 * synchronized, so every caller receives the same tracker instance.
 */
package fi.quabevo.smswizard;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class SmswizardApplication extends Application {
  private Tracker tracker;

  synchronized public Tracker getTracker() {
    if (tracker == null) {
      GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
      tracker = analytics.newTracker(R.xml.global_tracker);
      tracker.enableExceptionReporting(true);
      tracker.enableAutoActivityTracking(true);
    }

    return tracker;
  }



}
