/*
 * One chapter that Gson fills from JSON and Android passes between components as a Parcelable. The
 * private constructor and writeToParcel must keep the same field order (id, title, sid, counts,
 * size, iszm, surl), so a new field has to be added to both at the same position. size, iszm and
 * surl have no setters and get their values only from JSON or from a Parcel.
 */
package com.ralnozo.app.struct;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One chapter of a comic source, as /comic/charpterlist sends it. It also travels as the
 * intent extra "charpters" (Parcelable) and is stored as JSON in the read history.
 */
public class ComicInfoCharpter implements Parcelable {
	private int id;
	private String title;
	private int sid;
	private int counts;
	/**
	 * MB.
	 */
	private float size;
	private int iszm;
	private String surl;

	/**
	 * Used by Gson and by code that builds a chapter through the setters.
	 */
	public ComicInfoCharpter() {
	}

	/**
	 * Reads must follow writeToParcel exactly: swapping two reads of the same type, such as sid
	 * and counts, would mix the values without any error.
	 */
	private ComicInfoCharpter(Parcel in) {
		id = in.readInt();
		title = in.readString();
		sid = in.readInt();
		counts = in.readInt();
		size = in.readFloat();
		iszm = in.readInt();
		surl = in.readString();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getSid() {
		return sid;
	}

	public void setSid(int sid) {
		this.sid = sid;
	}

	public int getCounts() {
		return counts;
	}

	public void setCounts(int counts) {
		this.counts = counts;
	}

	public float getSize() {
		return size;
	}

	public int getIszm() {
		return iszm;
	}

	public String getSurl() {
		return surl;
	}

	@Override
	public int describeContents() {
		// 0, as no field holds a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(title);
		dest.writeInt(sid);
		dest.writeInt(counts);
		dest.writeFloat(size);
		dest.writeInt(iszm);
		dest.writeString(surl);
	}

	/**
	 * Android looks up this field by the name CREATOR to rebuild chapters from a Parcel.
	 */
	public static final Parcelable.Creator<ComicInfoCharpter> CREATOR = new Parcelable.Creator<ComicInfoCharpter>() {
		@Override
		public ComicInfoCharpter createFromParcel(Parcel in) {
			return new ComicInfoCharpter(in);
		}

		@Override
		public ComicInfoCharpter[] newArray(int size) {
			return new ComicInfoCharpter[size];
		}
	};
}
