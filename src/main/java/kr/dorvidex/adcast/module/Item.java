/*
 * Holds one ad entry's fields and carries them between components through Android's Parcel
 * mechanism. It orders entries by their status string alone, so lists can be ranked. writeToParcel
 * and the Parcel constructor must handle the fields in the same order, and compareTo relies on
 * getCompareWeight to turn each status into a number.
 */
package kr.dorvidex.adcast.module;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ItemList에 추가될 Item 타입
 */
public class Item implements Parcelable, Comparable<Item> {
	
	private String adId;
	private String platform;
	private String packageName;
	private String chargedAppYN;
	
	private String title;
	private String subTitle;
	private String content;
	private String extra;
	
	private String photoYN;
	private String photo;
	private String type;
	
	private int point;
	
	/**
	 * 광고 상태 : pre, do, done, invalid
	 */	
	
	private String status;
	
	/**
	 * Written to the parcel as 1 or 0, and any value other than 1 reads back as false.
	 */
	private boolean isExternalAd;

	
	public String getAdId() {
		return adId;
	}
	
	public String getPlatform() {
		return platform;
	}
	
	public String getPackageName() {
		return packageName;
	}

	public String getChargedAppYN() {
		return chargedAppYN;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getSubTitle() {
		return subTitle;
	}
	
	public String getContent() {
		return content;
	}
	
	public String getExtra() {
		return extra;
	}
	
	public String getPhotoYN() {
		return photoYN;
	}
	
	public String getPhoto() {
		return photo;
	}
	
	public String getType() {
		return type;
	}
	
	public int getPoint() {
		return point;
	}

	public String getStatus() {
		return status;
	}

	public boolean isExternalAd() {
		return isExternalAd;
	}

	
	public void setAdId(String id) {
		adId = id;
	}
	
	public void setPlatform(String platform) {
		this.platform = platform;
	}
	
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}	
	
	public void setChargedAppYN(String chargedAppYN) {
		this.chargedAppYN = chargedAppYN;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public void setExtra(String extra) {
		this.extra = extra;
	}
	
	public void setPhotoYN(String photoYN) {
		this.photoYN = photoYN;
	}
	
	public void setPhoto(String photo) {
		this.photo = photo;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public void setPoint(int point) {
		this.point = point;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setExternalAd(boolean isExternal) {
		this.isExternalAd = isExternal;
	}
	
	// Parcel
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here is the read order in Item(Parcel); adding, removing or reordering a
		// field on one side only shifts every later field and corrupts the copy.
		dest.writeString(adId);
		dest.writeString(platform);
		dest.writeString(packageName);
		dest.writeString(chargedAppYN);
		dest.writeString(title);
		dest.writeString(subTitle);
		dest.writeString(content);
		dest.writeString(extra);
		dest.writeString(photoYN);
		dest.writeString(photo);
		dest.writeString(type);
		dest.writeInt(point);
		dest.writeString(this.status);
		dest.writeInt(this.isExternalAd ? 1 : 0);
	}
	
	/**
	 * Parcelable requires this: the platform finds this static field by name to rebuild Items and
	 * arrays of Items.
	 */
	public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
	
		@Override
		public Item createFromParcel(Parcel source) {
			return new Item(source);
		}

		@Override
		public Item[] newArray(int size) {
			return new Item[size];
		}
		
	};

	public Item() {
		super();
	}

	/**
	 * Reads fields in exactly the order writeToParcel wrote them, with status read after point as
	 * on the write side.
	 */
	public Item(Parcel source) {
		adId = source.readString();
		platform = source.readString();
		packageName = source.readString();
		chargedAppYN = source.readString();
		title = source.readString();
		subTitle = source.readString();
		content = source.readString();
		extra = source.readString();
		photoYN = source.readString();
		photo = source.readString();
		type = source.readString();
		point = source.readInt();
		status = source.readString();
		isExternalAd = source.readInt() == 1 ? true : false;
		
	}
	
	/**
	 * Orders by status weight only, ignoring every other field: for a do item against a done item,
	 * -1 - 1 = -2, so do sorts first, and two items with equal weight compare as 0.
	 */
	@Override
	public int compareTo(Item compareItem) {
		int preStatus = getCompareWeight(getStatus());
		int postStatus = getCompareWeight(compareItem.getStatus());
		
		return preStatus - postStatus;
	}
	
	/**
	 * Maps do to -1, pre to 0, done to 1, invalid to 2 and any other status to 0, so unknown
	 * statuses rank with pre; a switch on a null String throws NullPointerException, so status
	 * must be set before comparing.
	 */
	private int getCompareWeight(String targetItem){
		int targetWeight = 0;
		
		switch(targetItem){
		/* status가 pre일 경우 weight : 0 */
		case "pre" :
			targetWeight = 0;
			break;
		/* status가 do일 경우 weight : -1 */
		case "do" :
			targetWeight = -1;
			break;
		/* status가 done일 경우 weight : 1 */
		case "done" :
			targetWeight = 1;
			break;
		/* status가 invalid일 경우 weight : 2 */	
		case "invalid" :
			targetWeight = 2;
			break;
		default : 
			break;
		}
		
		return targetWeight;
	}
	
}
