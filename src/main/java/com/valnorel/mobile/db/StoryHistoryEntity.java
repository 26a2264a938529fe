/*
 * Holds the reading position in one story as a greenDAO entity that can also be sent in a Parcel.
 * The parcel writer and the Parcel constructor move the seven fields in one fixed order: the boxed
 * id and lastchapterid through writeValue and readValue so that null survives, the rest through
 * typed calls.
 */
package com.valnorel.mobile.db;

import android.os.Parcel;
import android.os.Parcelable;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Keep;

/**
 * Local reading history, uploaded to the server as beans.StoryHistory.
 * <p>
 * The id is an {@code Integer} because the Kotlin callers assign and compare it as {@code Int};
 * the DAO keys the table by {@code Long} (see StoryHistoryEntityDao).
 */
@Entity
public class StoryHistoryEntity implements Parcelable {

    /** Story (series) id; primary key, so there is one row per story. */
    @Id
    private Integer id;
    /** Last chapter read. */
    private Long lastchapterid;
    private String title;
    private String author;
    private String cover;
    /** Episode of the last chapter read. */
    private int lasteposide;
    /** Number of lines read in the last chapter. */
    private int lastposition;

    /**
     * Fields start at Java defaults: id and lastchapterid null, the strings null, lasteposide and
     * lastposition 0.
     */
    public StoryHistoryEntity() {
    }

    /**
     * Parameters follow the field order, which is also the parcel order.
     */
    public StoryHistoryEntity(Integer id, Long lastchapterid, String title, String author, String cover, int lasteposide, int lastposition) {
        this.id = id;
        this.lastchapterid = lastchapterid;
        this.title = title;
        this.author = author;
        this.cover = cover;
        this.lasteposide = lasteposide;
        this.lastposition = lastposition;
    }

    public Integer getId() {
        return this.id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Long getLastchapterid() {
        return this.lastchapterid;
    }

    public void setLastchapterid(Long lastchapterid) {
        this.lastchapterid = lastchapterid;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return this.author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getCover() {
        return this.cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public int getLasteposide() {
        return this.lasteposide;
    }

    public void setLasteposide(int lasteposide) {
        this.lasteposide = lasteposide;
    }

    public int getLastposition() {
        return this.lastposition;
    }

    public void setLastposition(int lastposition) {
        this.lastposition = lastposition;
    }

    @Keep
    protected StoryHistoryEntity(Parcel in) {
        // readValue restores the Integer written by writeValue, including null for a history row
        // whose id was never set.
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.lastchapterid = (Long) in.readValue(Long.class.getClassLoader());
        this.title = in.readString();
        this.author = in.readString();
        this.cover = in.readString();
        // Two ints read in the order they were written; swapping them would silently exchange the
        // episode and the line count.
        this.lasteposide = in.readInt();
        this.lastposition = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel layout the Parcel constructor depends on.
        dest.writeValue(this.id);
        dest.writeValue(this.lastchapterid);
        dest.writeString(this.title);
        dest.writeString(this.author);
        dest.writeString(this.cover);
        dest.writeInt(this.lasteposide);
        dest.writeInt(this.lastposition);
    }

    /**
     * Android finds this field by the name CREATOR when unparcelling; newArray returns an array of
     * nulls of the requested size.
     */
    public static final Parcelable.Creator<StoryHistoryEntity> CREATOR = new Parcelable.Creator<StoryHistoryEntity>() {
        @Override
        public StoryHistoryEntity createFromParcel(Parcel source) {
            return new StoryHistoryEntity(source);
        }

        @Override
        public StoryHistoryEntity[] newArray(int size) {
            return new StoryHistoryEntity[size];
        }
    };
}
