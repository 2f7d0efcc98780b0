/*
 * Carries one form row through a Parcel so the editor's rows survive activity recreation. The
 * three fields are final and are written and read in the same fixed order.
 */
package com.raltavel.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One form row kept across recreation: (type or header, value, row id). The id is the row's _id
 * in DBAdapter, -1 for a row not stored yet; null is parcelled as null.
 */
public class FieldTriplet implements Parcelable {

	public final String first;
	public final String second;
	/**
	 * Boxed rather than primitive, so a missing id can be carried as null through the parcel.
	 */
	public final Long third;

	public FieldTriplet(String first, String second, Long third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<FieldTriplet> CREATOR = new Parcelable.Creator<FieldTriplet>() {
		// Reads in the order writeToParcel writes. writeValue marks a null Long, so it comes back
		// null.
		public FieldTriplet createFromParcel(Parcel source) {
			String first = source.readString();
			String second = source.readString();
			// The class loader lets readValue rebuild the Long from the type tag that writeValue
			// put in front of it.
			Long third = (Long) source.readValue(Long.class.getClassLoader());
			return new FieldTriplet(first, second, third);
		}

		public FieldTriplet[] newArray(int size) {
			return new FieldTriplet[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.first);
		dest.writeString(this.second);
		// writeValue writes a type tag before the value, so a null Long and a real Long both come
		// back as written.
		dest.writeValue(this.third);
	}
}
