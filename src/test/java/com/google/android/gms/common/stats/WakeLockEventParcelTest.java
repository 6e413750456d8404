/*
 * Checks that WakeLockEvent survives a round trip through its creator, and that the reader skips
 * unknown fields but rejects damaged headers.
 */
package com.google.android.gms.common.stats;

import static org.junit.Assert.*;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader.ParseException;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WakeLockEventParcelTest {

	private static Parcel written() {
		Parcel parcel = Parcel.obtain();
		// Every value is distinct, so a value written under one id and read into another would
		// show in the comparison.
		new WakeLockEvent(1, 2L, 3, "lock", 4, Arrays.asList("p", "q"), "second", 5L, 6, "code", "host", 0.5f, 7L)
				.writeToParcel(parcel, 0);
		return parcel;
	}

	private static WakeLockEvent read(Parcel parcel) {
		// Writing leaves the position at the end, so it is rewound before reading.
		parcel.setDataPosition(0);
		return WakeLockEvent.CREATOR.createFromParcel(parcel);
	}

	@Test
	public void eventComesBackThroughCreator() {
		WakeLockEvent e = read(written());
		assertEquals(Arrays.asList(1, 2L, 3, "lock", 4, Arrays.asList("p", "q"), "second", 5L, 6, "code", "host", 0.5f, 7L),
				Arrays.asList(e.versionCode, e.getTimeMillis(), e.getEventType(), e.getWakeLockName(), e.getWakeLockType(),
						e.getCallingPackages(), e.getSecondaryWakeLockName(), e.getElapsedRealtime(), e.getDeviceState(),
						e.getCodePackage(), e.getHostPackage(), e.getBeginPowerPercentage(), e.getTimeout()));
	}

	@Test
	public void unknownFieldIsSkippedAndBrokenHeadersAreRefused() {
		Parcel parcel = Parcel.obtain();
		int start = SafeParcelWriter.beginObjectHeader(parcel);
		// Field 99 is unknown to the reader and comes before field 2, so the read passes only if
		// it is skipped by its length.
		SafeParcelWriter.writeLong(parcel, 99, 42L);
		SafeParcelWriter.writeLong(parcel, 2, 5L);
		SafeParcelWriter.finishObjectHeader(parcel, start);
		assertEquals(5L, read(parcel).getTimeMillis());
		// A wrong object header; an object size that ends inside the first field.
		for (int[] broken : new int[][] {{0, 0xFFFF0001}, {4, 8}}) {
			// Each case starts from a fresh valid event, so exactly one overwritten int is wrong.
			Parcel bad = written();
			// writeInt at a set position overwrites four bytes in place without changing the
			// parcel's length.
			bad.setDataPosition(broken[0]);
			bad.writeInt(broken[1]);
			assertThrows(ParseException.class, () -> read(bad));
		}
	}
}
