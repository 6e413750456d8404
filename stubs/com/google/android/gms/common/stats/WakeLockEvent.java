/*
 * Stand-in for Play services' WakeLockEvent: the thirteen fields that its parcel creator
 * WakeLockEventCreator writes and reads, in the order it passes them.
 */
package com.google.android.gms.common.stats;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class WakeLockEvent implements Parcelable {
    public static final Parcelable.Creator<WakeLockEvent> CREATOR = new WakeLockEventCreator();

    final int versionCode;
    private final long timeMillis;
    private final int eventType;
    private final String wakeLockName;
    private final int wakeLockType;
    private final List<String> callingPackages;
    private final String secondaryWakeLockName;
    private final long elapsedRealtime;
    private final int deviceState;
    private final String codePackage;
    private final String hostPackage;
    private final float beginPowerPercentage;
    private final long timeout;

    public WakeLockEvent(int versionCode, long timeMillis, int eventType, String wakeLockName, int wakeLockType,
            List<String> callingPackages, String secondaryWakeLockName, long elapsedRealtime, int deviceState,
            String codePackage, String hostPackage, float beginPowerPercentage, long timeout) {
        this.versionCode = versionCode;
        this.timeMillis = timeMillis;
        this.eventType = eventType;
        this.wakeLockName = wakeLockName;
        this.wakeLockType = wakeLockType;
        this.callingPackages = callingPackages;
        this.secondaryWakeLockName = secondaryWakeLockName;
        this.elapsedRealtime = elapsedRealtime;
        this.deviceState = deviceState;
        this.codePackage = codePackage;
        this.hostPackage = hostPackage;
        this.beginPowerPercentage = beginPowerPercentage;
        this.timeout = timeout;
    }

    public long getTimeMillis() { return timeMillis; }
    public int getEventType() { return eventType; }
    public String getWakeLockName() { return wakeLockName; }
    public String getCodePackage() { return codePackage; }
    public int getWakeLockType() { return wakeLockType; }
    public List<String> getCallingPackages() { return callingPackages; }
    public String getSecondaryWakeLockName() { return secondaryWakeLockName; }
    public long getElapsedRealtime() { return elapsedRealtime; }
    public int getDeviceState() { return deviceState; }
    public String getHostPackage() { return hostPackage; }
    public float getBeginPowerPercentage() { return beginPowerPercentage; }
    public long getTimeout() { return timeout; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        WakeLockEventCreator.writeToParcel(this, parcel, flags);
    }
}
