/*
 * Holds one conversation entry (partner profile, unread count, last message and date) and orders
 * entries so unread ones sort before read ones, newest first within each group. It is written to
 * an Android Parcel and rebuilt through CREATOR, which calls the Parcel constructor and so
 * readFromParcel. Those two methods read and write the same eight fields in the same order.
 */
package newapp.picture.test.message.model;

import android.os.Parcel;
import android.os.Parcelable;

import newapp.picture.test.common.util.TimeFormatter;

public class MessageListItem implements Comparable, Parcelable {

    public String targetId;
    public String nickname;
    public String sex;
    public int birthYear;
    public String distance;
    public int unreadCount;
    public String lastMessage;
    public String date;
    public boolean photoChecked = false;
    public String photoYn;
    public String photoConfirmYn;
    public String photoDate;

    public MessageListItem() {
        this.reset();
    }

    /**
     * This constructor skips reset(). photoYn, photoConfirmYn and photoDate are not in the parcel,
     * so they stay null here; photoChecked stays false from its initializer.
     */
    public MessageListItem(Parcel parcel) {
        this.readFromParcel(parcel);
    }

    /**
     * A negative result puts this item first. Example: this has 2 unread and other has 0, so the
     * result is -1 and this sorts ahead. When both have unread or both have none, the date parsed
     * by TimeFormatter decides, and the larger millis value comes first.
     */
    public int compareByDate(MessageListItem other) {
        if (unreadCount > 0 && other.unreadCount == 0) {
            return -1;
        }
        if (unreadCount == 0 && other.unreadCount > 0) {
            return 1;
        }
        if (TimeFormatter.parseMillis(date) > TimeFormatter.parseMillis(other.date)) {
            return -1;
        } else if (TimeFormatter.parseMillis(date) < TimeFormatter.parseMillis(other.date)) {
            return 1;
        } else {
            return 0;
        }

    }

    /**
     * Puts every field back to empty text, zero, false or "N", so an item from the default
     * constructor has no null String.
     */
    public void reset() {
        this.targetId = "";
        this.nickname = "";
        this.sex = "";
        this.birthYear = 0;
        this.distance = "";
        this.unreadCount = 0;
        this.lastMessage = "";
        this.date = "";
        this.photoChecked = false;

        this.photoYn = "N";
        this.photoConfirmYn = "N";
        this.photoDate = "";
    }

    @Override
    public int compareTo(Object another) {
        return compareByDate((MessageListItem) another);
    }

    /**
     * Android finds this static field by name to rebuild items. The raw Creator's createFromParcel
     * and newArray pass the work to the typed helpers above.
     */
    public static final Creator<MessageListItem> CREATOR = new Creator() {
        public MessageListItem create(Parcel source) {
            return new MessageListItem(source);
        }

        public MessageListItem[] createArray(int size) {
            return new MessageListItem[size];
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return create(source);
        }

        @Override
        public Object[] newArray(int size) {
            return createArray(size);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match readFromParcel exactly, since a Parcel is read by position; the flags
     * argument i is not used.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.targetId);
        parcel.writeString(this.nickname);
        parcel.writeString(this.sex);
        parcel.writeInt(this.birthYear);
        parcel.writeString(this.distance);
        parcel.writeInt(this.unreadCount);
        parcel.writeString(this.lastMessage);
        parcel.writeString(this.date);
    }

    public void readFromParcel(Parcel parcel) {
        this.targetId = parcel.readString();
        this.nickname = parcel.readString();
        this.sex = parcel.readString();
        this.birthYear = parcel.readInt();
        this.distance = parcel.readString();
        this.unreadCount = parcel.readInt();
        this.lastMessage = parcel.readString();
        this.date = parcel.readString();
    }
}
