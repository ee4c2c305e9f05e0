package newapp.picture.test.message.model;

import android.os.Parcel;
import android.os.Parcelable;

import newapp.picture.test.common.util.TimeFormatter;

/**
 * Sorts unread items first, then by date with the newest first.
 */
public class MessageListItem implements Comparable, Parcelable {

    public String title;
    public String sender;
    public String category;
    public int count;
    public String content;
    public int unreadCount;
    public String link;
    public String date;
    public boolean selected = false;
    public String readFlag;
    public String deleteFlag;
    public String extra;

    public MessageListItem() {
        this.reset();
    }

    /**
     * This constructor skips reset(). readFlag, deleteFlag and extra are not in the parcel, so
     * they stay null here; selected stays false from its initializer.
     */
    public MessageListItem(Parcel parcel) {
        this.readFromParcel(parcel);
    }

    /**
     * Any unread count beats none. Between two unread or two read items, the later parsed date
     * comes first, and equal dates give 0.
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

    public void reset() {
        this.title = "";
        this.sender = "";
        this.category = "";
        this.count = 0;
        this.content = "";
        this.unreadCount = 0;
        this.link = "";
        this.date = "";
        this.selected = false;

        this.readFlag = "N";
        this.deleteFlag = "N";
        this.extra = "";
    }

    @Override
    public int compareTo(Object another) {
        // Throws ClassCastException for anything that is not a MessageListItem.
        return compareByDate((MessageListItem) another);
    }

    /**
     * Raw Creator. The typed create and createArray methods back the untyped overrides.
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

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.title);
        parcel.writeString(this.sender);
        parcel.writeString(this.category);
        parcel.writeInt(this.count);
        parcel.writeString(this.content);
        parcel.writeInt(this.unreadCount);
        parcel.writeString(this.link);
        parcel.writeString(this.date);
    }

    /**
     * Must read the same fields in the same order as writeToParcel writes them.
     */
    public void readFromParcel(Parcel parcel) {
        this.title = parcel.readString();
        this.sender = parcel.readString();
        this.category = parcel.readString();
        this.count = parcel.readInt();
        this.content = parcel.readString();
        this.unreadCount = parcel.readInt();
        this.link = parcel.readString();
        this.date = parcel.readString();
    }
}
