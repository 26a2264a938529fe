/*
 * Holds one user-written series as a greenDAO entity that can also be passed in a Parcel. Fifteen
 * fields are persisted and parcelled in declaration order. isChecked is @Transient, so greenDAO
 * leaves it out of the table, and the parcel code skips it too. A copy rebuilt from a parcel or
 * reloaded from the table therefore starts unchecked, whatever the sender's selection was.
 */
package com.valnorel.mobile.db;

import android.os.Parcel;
import android.os.Parcelable;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Keep;
import org.greenrobot.greendao.annotation.Transient;

/**
 * A series written by the user, stored locally.
 */
@Entity
public class StoryInfoEntity implements Parcelable {

    /** Local series id (primary key); equals the server id once the series is submitted or loaded. */
    @Id
    private Long storyId;
    /** Series id on the server; 0 while the series exists only locally. */
    private long serverstoryId;
    /** Owner; queried by name in DbHelper.queryAllStory. */
    private long userId;
    /** Id of the first chapter (storyId + "01"). */
    private long chapterId;
    private String storyname;
    /** Cover: a local file path or a full URL. */
    private String storyimg;
    private String author;
    private String desc;
    private String type;
    /** Review status, one of the Const status codes. */
    private int state;
    private int fkCategoryId;
    /** Sort key; queried by name in DbHelper.queryAllStory. */
    private String createtime;
    private String modifytime;
    private String updatetime;
    private boolean isSubmited;

    /** Selection state in the series list; not persisted and not parcelled. */
    @Transient
    private boolean isChecked;

    /**
     * Fields start at Java defaults: storyId null, serverstoryId, userId and chapterId 0, state
     * and fkCategoryId 0, strings null, both booleans false.
     */
    public StoryInfoEntity() {
    }

    /**
     * Takes the fifteen persisted fields in declaration order; isChecked is not among them, so a
     * new instance starts unchecked.
     */
    public StoryInfoEntity(Long storyId, long serverstoryId, long userId, long chapterId, String storyname, String storyimg, String author, String desc, String type, int state, int fkCategoryId, String createtime, String modifytime, String updatetime, boolean isSubmited) {
        this.storyId = storyId;
        this.serverstoryId = serverstoryId;
        this.userId = userId;
        this.chapterId = chapterId;
        this.storyname = storyname;
        this.storyimg = storyimg;
        this.author = author;
        this.desc = desc;
        this.type = type;
        this.state = state;
        this.fkCategoryId = fkCategoryId;
        this.createtime = createtime;
        this.modifytime = modifytime;
        this.updatetime = updatetime;
        this.isSubmited = isSubmited;
    }

    public Long getStoryId() {
        return this.storyId;
    }

    public void setStoryId(Long storyId) {
        this.storyId = storyId;
    }

    public long getServerstoryId() {
        return this.serverstoryId;
    }

    public void setServerstoryId(long serverstoryId) {
        this.serverstoryId = serverstoryId;
    }

    public long getUserId() {
        return this.userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getChapterId() {
        return this.chapterId;
    }

    public void setChapterId(long chapterId) {
        this.chapterId = chapterId;
    }

    public String getStoryname() {
        return this.storyname;
    }

    public void setStoryname(String storyname) {
        this.storyname = storyname;
    }

    public String getStoryimg() {
        return this.storyimg;
    }

    public void setStoryimg(String storyimg) {
        this.storyimg = storyimg;
    }

    public String getAuthor() {
        return this.author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDesc() {
        return this.desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getState() {
        return this.state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getFkCategoryId() {
        return this.fkCategoryId;
    }

    public void setFkCategoryId(int fkCategoryId) {
        this.fkCategoryId = fkCategoryId;
    }

    public String getCreatetime() {
        return this.createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getModifytime() {
        return this.modifytime;
    }

    public void setModifytime(String modifytime) {
        this.modifytime = modifytime;
    }

    public String getUpdatetime() {
        return this.updatetime;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }

    public boolean getIsSubmited() {
        return this.isSubmited;
    }

    public void setIsSubmited(boolean isSubmited) {
        this.isSubmited = isSubmited;
    }

    public boolean getIsChecked() {
        return this.isChecked;
    }

    /**
     * Changes only this in-memory object; a reloaded row or a parcelled copy starts at false
     * again.
     */
    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    @Keep
    protected StoryInfoEntity(Parcel in) {
        // storyId is boxed, so readValue restores null for a series that has not been inserted
        // yet.
        this.storyId = (Long) in.readValue(Long.class.getClassLoader());
        // Three longs in a row, serverstoryId, userId, chapterId; since all share a type, a
        // swapped order would not fail but would silently mix up owner and chapter ids.
        this.serverstoryId = in.readLong();
        this.userId = in.readLong();
        this.chapterId = in.readLong();
        this.storyname = in.readString();
        this.storyimg = in.readString();
        this.author = in.readString();
        this.desc = in.readString();
        this.type = in.readString();
        this.state = in.readInt();
        this.fkCategoryId = in.readInt();
        this.createtime = in.readString();
        this.modifytime = in.readString();
        this.updatetime = in.readString();
        // Last field read; isChecked is not in the parcel and stays false.
        this.isSubmited = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        // Zero: the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order defines the layout the Parcel constructor reads.
        dest.writeValue(this.storyId);
        dest.writeLong(this.serverstoryId);
        dest.writeLong(this.userId);
        dest.writeLong(this.chapterId);
        dest.writeString(this.storyname);
        dest.writeString(this.storyimg);
        dest.writeString(this.author);
        dest.writeString(this.desc);
        dest.writeString(this.type);
        dest.writeInt(this.state);
        dest.writeInt(this.fkCategoryId);
        dest.writeString(this.createtime);
        dest.writeString(this.modifytime);
        dest.writeString(this.updatetime);
        // isChecked is deliberately not written.
        dest.writeByte(this.isSubmited ? (byte) 1 : (byte) 0);
    }

    /**
     * Android finds this field by the name CREATOR when unparcelling; newArray returns an array of
     * nulls.
     */
    public static final Parcelable.Creator<StoryInfoEntity> CREATOR = new Parcelable.Creator<StoryInfoEntity>() {
        @Override
        public StoryInfoEntity createFromParcel(Parcel source) {
            return new StoryInfoEntity(source);
        }

        @Override
        public StoryInfoEntity[] newArray(int size) {
            return new StoryInfoEntity[size];
        }
    };
}
