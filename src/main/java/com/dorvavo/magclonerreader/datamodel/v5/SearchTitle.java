package com.dorvavo.magclonerreader.datamodel.v5;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The issues of a title that hold search hits.
 */
public class SearchTitle implements Parcelable {

	public ArrayList<SearchIssue> Issues = new ArrayList<>();

	public SearchTitle() {
	}

	protected SearchTitle(Parcel in) {
		Issues = in.createTypedArrayList(SearchIssue.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(Issues);
	}

	public static final Creator<SearchTitle> CREATOR = new Creator<SearchTitle>() {
		@Override
		public SearchTitle createFromParcel(Parcel in) {
			return new SearchTitle(in);
		}

		@Override
		public SearchTitle[] newArray(int size) {
			return new SearchTitle[size];
		}
	};
}
