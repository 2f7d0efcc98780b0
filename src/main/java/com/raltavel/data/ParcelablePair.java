/*
 * A pair of strings that can be passed in a Parcel. writeToParcel writes the two strings, and
 * CREATOR reads them back to build a new pair.
 */
package com.raltavel.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

public class ParcelablePair extends Pair<String, String> implements Parcelable {

	public ParcelablePair(String first, String second) {
		super(first, second);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<ParcelablePair> CREATOR = new Parcelable.Creator<ParcelablePair>() {
		public ParcelablePair createFromParcel(Parcel source) {
			String first = source.readString();
			String second = source.readString();
			return new ParcelablePair(first, second);
		}

		public ParcelablePair[] newArray(int size) {
			return new ParcelablePair[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes first and then second. createFromParcel reads them in that same order, so the two
		// methods must change together.
		dest.writeString(this.first);
		dest.writeString(this.second);
	}
}
