/*
 * Stand-in for Play services' WakeLockEvent: the thirteen fields that its parcel creator h writes
 * and reads, in the order h passes them.
 */
package com.google.android.gms.common.stats;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class WakeLockEvent implements Parcelable {
    public static final Parcelable.Creator<WakeLockEvent> CREATOR = new h();

    final int a;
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
        this.a = versionCode;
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

    public long a() { return timeMillis; }
    public int b() { return eventType; }
    public String c() { return wakeLockName; }
    public String d() { return codePackage; }
    public int e() { return wakeLockType; }
    public List<String> f() { return callingPackages; }
    public String g() { return secondaryWakeLockName; }
    public long h() { return elapsedRealtime; }
    public int j() { return deviceState; }
    public String k() { return hostPackage; }
    public float m() { return beginPowerPercentage; }
    public long n() { return timeout; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        h.a(this, parcel, flags);
    }
}
