package com.dorvavo.magclonerreader.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A tappable area of a page. LinkTypeId tells its kind: 1 web link, 2 go to page, 4 video,
 * 8 gallery or hot spot, 32 e-mail, 128 phone number, 256 audio, 4096 popup. X, Y, Width and
 * Height are fractions of the page.
 */
public class Picker implements Parcelable {

	public int Id;
	public int LinkTypeId;
	public int PageNumber;
	public String Name;
	public String Hyperlink;
	public float X, Y, Width, Height;
	public boolean IsHotSpot;
	public boolean NonExpandable;
	public ArrayList<GalleryImage> ListIssueGalleryImageAppData = new ArrayList<>();
	public transient boolean isHotSpotVisible = true;

	public Picker() {
	}

	protected Picker(Parcel in) {
		Id = in.readInt();
		LinkTypeId = in.readInt();
		PageNumber = in.readInt();
		Name = in.readString();
		Hyperlink = in.readString();
		X = in.readFloat();
		Y = in.readFloat();
		Width = in.readFloat();
		Height = in.readFloat();
		IsHotSpot = in.readInt() == 1;
		NonExpandable = in.readInt() == 1;
		isHotSpotVisible = in.readInt() == 1;
		for (String url : in.createStringArrayList()) {
			GalleryImage image = new GalleryImage();
			image.ImageUrl = url;
			ListIssueGalleryImageAppData.add(image);
		}
	}

	public boolean isNonExpandable() {
		return NonExpandable;
	}

	/**
	 * Whether the point, given as fractions of the page, falls inside this picker.
	 */
	public boolean contains(float x, float y) {
		return x >= X && x <= X + Width && y >= Y && y <= Y + Height;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(Id);
		dest.writeInt(LinkTypeId);
		dest.writeInt(PageNumber);
		dest.writeString(Name);
		dest.writeString(Hyperlink);
		dest.writeFloat(X);
		dest.writeFloat(Y);
		dest.writeFloat(Width);
		dest.writeFloat(Height);
		dest.writeInt(IsHotSpot ? 1 : 0);
		dest.writeInt(NonExpandable ? 1 : 0);
		dest.writeInt(isHotSpotVisible ? 1 : 0);
		ArrayList<String> urls = new ArrayList<>();
		for (GalleryImage image : ListIssueGalleryImageAppData) {
			urls.add(image.ImageUrl);
		}
		dest.writeStringList(urls);
	}

	public static final Creator<Picker> CREATOR = new Creator<Picker>() {
		@Override
		public Picker createFromParcel(Parcel in) {
			return new Picker(in);
		}

		@Override
		public Picker[] newArray(int size) {
			return new Picker[size];
		}
	};

	/**
	 * One image of a gallery picker.
	 */
	public static class GalleryImage {
		public String ImageUrl;
	}
}
