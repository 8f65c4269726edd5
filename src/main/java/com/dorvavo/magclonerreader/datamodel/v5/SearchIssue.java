package com.dorvavo.magclonerreader.datamodel.v5;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvavo.magclonerreader.datamodel.Issue;

import java.util.ArrayList;

/**
 * The hits inside one issue. issue is the app's own Issue, linked by Id after the search.
 */
public class SearchIssue implements Parcelable {

	public int Id;
	public String Name;
	public ArrayList<SearchPage> SearchResults = new ArrayList<>();
	public Issue issue;

	public SearchIssue() {
	}

	protected SearchIssue(Parcel in) {
		Id = in.readInt();
		Name = in.readString();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			SearchPage page = new SearchPage();
			page.PageNumber = in.readInt();
			page.Description = in.readString();
			SearchResults.add(page);
		}
		issue = in.readParcelable(Issue.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(Id);
		dest.writeString(Name);
		dest.writeInt(SearchResults.size());
		for (SearchPage page : SearchResults) {
			dest.writeInt(page.PageNumber);
			dest.writeString(page.Description);
		}
		dest.writeParcelable(issue, flags);
	}

	public static final Creator<SearchIssue> CREATOR = new Creator<SearchIssue>() {
		@Override
		public SearchIssue createFromParcel(Parcel in) {
			return new SearchIssue(in);
		}

		@Override
		public SearchIssue[] newArray(int size) {
			return new SearchIssue[size];
		}
	};
}
