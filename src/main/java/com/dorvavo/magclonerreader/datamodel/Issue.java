package com.dorvavo.magclonerreader.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One issue of a title. Its pages are numbered from 0; their images live under PagesUrl.
 */
public class Issue extends BaseIssueTitle implements Parcelable {

	public int Id;
	public String Name;
	public String Synopsis;
	public boolean IsRtl;
	public int PageCount;
	public String PagesUrl;

	public Issue() {
	}

	protected Issue(Parcel in) {
		Id = in.readInt();
		Name = in.readString();
		Synopsis = in.readString();
		IsRtl = in.readInt() == 1;
		PageCount = in.readInt();
		PagesUrl = in.readString();
		TitleId = in.readInt();
		TitleGuid = in.readString();
		TitleName = in.readString();
	}

	public int getId() {
		return Id;
	}

	public String getName() {
		return Name;
	}

	public String getIssueSynopsis() {
		return Synopsis;
	}

	public boolean getIsRtl() {
		return IsRtl;
	}

	public int getPageCount() {
		return PageCount;
	}

	/**
	 * The page shown at a position of the pager or thumbnails: right-to-left issues run from the
	 * last page to the first.
	 */
	public int getPageNumber(int position) {
		return IsRtl ? PageCount - 1 - position : position;
	}

	public String getPageUrl(int page) {
		return PagesUrl + "/" + page + ".png";
	}

	public String getLowPageUrl(int page) {
		return PagesUrl + "/low/" + page + ".png";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(Id);
		dest.writeString(Name);
		dest.writeString(Synopsis);
		dest.writeInt(IsRtl ? 1 : 0);
		dest.writeInt(PageCount);
		dest.writeString(PagesUrl);
		dest.writeInt(TitleId);
		dest.writeString(TitleGuid);
		dest.writeString(TitleName);
	}

	public static final Creator<Issue> CREATOR = new Creator<Issue>() {
		@Override
		public Issue createFromParcel(Parcel in) {
			return new Issue(in);
		}

		@Override
		public Issue[] newArray(int size) {
			return new Issue[size];
		}
	};
}
