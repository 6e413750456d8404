package com.google.android.gms.common.stats;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.ArrayList;

public class h implements Parcelable.Creator {
    static void a(WakeLockEvent wakeLockEvent, Parcel parcel, int flags) {
        int headerStart = SafeParcelWriter.a(parcel);
        SafeParcelWriter.a(parcel, 1, wakeLockEvent.a);
        SafeParcelWriter.a(parcel, 2, wakeLockEvent.a());
        SafeParcelWriter.a(parcel, 4, wakeLockEvent.c(), false);
        SafeParcelWriter.a(parcel, 5, wakeLockEvent.e());
        SafeParcelWriter.a(parcel, 6, wakeLockEvent.f(), false);
        SafeParcelWriter.a(parcel, 8, wakeLockEvent.h());
        SafeParcelWriter.a(parcel, 10, wakeLockEvent.d(), false);
        SafeParcelWriter.a(parcel, 11, wakeLockEvent.b());
        SafeParcelWriter.a(parcel, 12, wakeLockEvent.g(), false);
        SafeParcelWriter.a(parcel, 13, wakeLockEvent.k(), false);
        SafeParcelWriter.a(parcel, 14, wakeLockEvent.j());
        SafeParcelWriter.a(parcel, 15, wakeLockEvent.m());
        SafeParcelWriter.a(parcel, 16, wakeLockEvent.n());
        SafeParcelWriter.a(parcel, headerStart);
    }

    public WakeLockEvent a(Parcel parcel) {
        float floatField15 = 0.0f;
        int end = SafeParcelReader.b(parcel);
        int intField1 = 0;
        long longField2 = 0;
        int intField11 = 0;
        String stringField4 = null;
        int intField5 = 0;
        ArrayList<String> stringListField6 = null;
        String stringField12 = null;
        long longField16 = 0;
        int intField14 = 0;
        String stringField13 = null;
        String stringField10 = null;
        long longField8 = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.a(parcel);
            switch (SafeParcelReader.a(header)) {
                case 1:
                    intField1 = SafeParcelReader.d(parcel, header);
                    break;
                case 2:
                    longField2 = SafeParcelReader.e(parcel, header);
                    break;
                case 4:
                    stringField4 = SafeParcelReader.i(parcel, header);
                    break;
                case 5:
                    intField5 = SafeParcelReader.d(parcel, header);
                    break;
                case 6:
                    stringListField6 = SafeParcelReader.l(parcel, header);
                    break;
                case 8:
                    longField8 = SafeParcelReader.e(parcel, header);
                    break;
                case 10:
                    stringField10 = SafeParcelReader.i(parcel, header);
                    break;
                case 11:
                    intField11 = SafeParcelReader.d(parcel, header);
                    break;
                case 12:
                    stringField12 = SafeParcelReader.i(parcel, header);
                    break;
                case 13:
                    stringField13 = SafeParcelReader.i(parcel, header);
                    break;
                case 14:
                    intField14 = SafeParcelReader.d(parcel, header);
                    break;
                case 15:
                    floatField15 = SafeParcelReader.g(parcel, header);
                    break;
                case 16:
                    longField16 = SafeParcelReader.e(parcel, header);
                    break;
                default:
                    SafeParcelReader.b(parcel, header);
                    break;
            }
        }
        if (parcel.dataPosition() != end) {
            throw new SafeParcelReader.ParseException("Overread allowed size end=" + end, parcel);
        }
        return new WakeLockEvent(intField1, longField2, intField11, stringField4, intField5, stringListField6, stringField12, longField8, intField14, stringField10, stringField13, floatField15, longField16);
    }

    public WakeLockEvent[] a(int size) {
        return new WakeLockEvent[size];
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return a(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return a(size);
    }
}
