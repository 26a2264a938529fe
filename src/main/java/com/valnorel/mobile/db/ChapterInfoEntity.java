/*
 * Holds one chapter record as a greenDAO entity that can also be passed between Android components
 * as a Parcelable. Fields are set one by one through the setters or all at once through the full
 * constructor, whose parameters follow the field order. writeToParcel and the Parcel constructor
 * handle the same eighteen fields in the same order, so a parcelled copy comes back with equal
 * values. A field added to the class must go into the constructor, the writer and the reader at
 * the same position, or every later field is read from the wrong bytes.
 */
package com.valnorel.mobile.db;

import android.os.Parcel;
import android.os.Parcelable;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Keep;

/**
 * A chapter of a locally stored series.
 */
@Entity
public class ChapterInfoEntity implements Parcelable {

    /** Local chapter id (primary key). */
    @Id
    private Long chapterId;
    /** Series this chapter belongs to; queried by name in DbHelper. */
    private Long storyId;
    /** Chapter id on the server; 0 until synced. Queried by name in DbHelper. */
    private long serverchapterId;
    private String chaptername;
    private String author;
    private String type;
    private String desc;
    /** Sort key; queried by name in DbHelper. */
    private int episode;
    /** Review status, one of the Const status codes. */
    private int state;
    /** JSON array of StoryBean. */
    private String content;
    /** JSON array of RoleBean. */
    private String roles;
    private String chapterimg;
    private String createtime;
    private String modifytime;
    /** "yyyy-MM-dd HH:mm:ss". */
    private String updatetime;
    /** Review feedback (ChapterBean.attribute04). */
    private String fadeback;
    private int charge;
    private boolean isSubmited;

    /**
     * Leaves every field at its Java default: both Long ids null, serverchapterId, episode, state
     * and charge 0, the strings null and isSubmited false.
     */
    public ChapterInfoEntity() {
    }

    /**
     * Sets all eighteen persisted fields; the parameters are in declaration order, which is also
     * the parcel order, so keep the three lists aligned when editing.
     */
    public ChapterInfoEntity(Long chapterId, Long storyId, long serverchapterId, String chaptername, String author, String type, String desc, int episode, int state, String content, String roles, String chapterimg, String createtime, String modifytime, String updatetime, String fadeback, int charge, boolean isSubmited) {
        this.chapterId = chapterId;
        this.storyId = storyId;
        this.serverchapterId = serverchapterId;
        this.chaptername = chaptername;
        this.author = author;
        this.type = type;
        this.desc = desc;
        this.episode = episode;
        this.state = state;
        this.content = content;
        this.roles = roles;
        this.chapterimg = chapterimg;
        this.createtime = createtime;
        this.modifytime = modifytime;
        this.updatetime = updatetime;
        this.fadeback = fadeback;
        this.charge = charge;
        this.isSubmited = isSubmited;
    }

    public Long getChapterId() {
        return this.chapterId;
    }

    public void setChapterId(Long chapterId) {
        this.chapterId = chapterId;
    }

    public Long getStoryId() {
        return this.storyId;
    }

    public void setStoryId(Long storyId) {
        this.storyId = storyId;
    }

    public long getServerchapterId() {
        return this.serverchapterId;
    }

    public void setServerchapterId(long serverchapterId) {
        this.serverchapterId = serverchapterId;
    }

    public String getChaptername() {
        return this.chaptername;
    }

    public void setChaptername(String chaptername) {
        this.chaptername = chaptername;
    }

    public String getAuthor() {
        return this.author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDesc() {
        return this.desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getEpisode() {
        return this.episode;
    }

    public void setEpisode(int episode) {
        this.episode = episode;
    }

    public int getState() {
        return this.state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getContent() {
        return this.content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getRoles() {
        return this.roles;
    }

    public void setRoles(String roles) {
        this.roles = roles;
    }

    public String getChapterimg() {
        return this.chapterimg;
    }

    public void setChapterimg(String chapterimg) {
        this.chapterimg = chapterimg;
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

    public String getFadeback() {
        return this.fadeback;
    }

    public void setFadeback(String fadeback) {
        this.fadeback = fadeback;
    }

    public int getCharge() {
        return this.charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    public boolean getIsSubmited() {
        return this.isSubmited;
    }

    public void setIsSubmited(boolean isSubmited) {
        this.isSubmited = isSubmited;
    }

    @Keep
    protected ChapterInfoEntity(Parcel in) {
        // chapterId and storyId are boxed Longs written with writeValue, which stores a type tag
        // before the value, so a null id survives the round trip where readLong could not express
        // null.
        this.chapterId = (Long) in.readValue(Long.class.getClassLoader());
        this.storyId = (Long) in.readValue(Long.class.getClassLoader());
        // serverchapterId is a primitive, so a plain readLong pairs with writeLong; an unsynced
        // chapter comes back as 0.
        this.serverchapterId = in.readLong();
        this.chaptername = in.readString();
        this.author = in.readString();
        this.type = in.readString();
        this.desc = in.readString();
        this.episode = in.readInt();
        this.state = in.readInt();
        this.content = in.readString();
        this.roles = in.readString();
        this.chapterimg = in.readString();
        this.createtime = in.readString();
        this.modifytime = in.readString();
        this.updatetime = in.readString();
        this.fadeback = in.readString();
        this.charge = in.readInt();
        // The boolean travels as one byte, 1 for true and 0 for false; any non-zero byte reads as
        // true.
        this.isSubmited = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here defines the parcel layout that the Parcel constructor reads back
        // field by field.
        dest.writeValue(this.chapterId);
        dest.writeValue(this.storyId);
        dest.writeLong(this.serverchapterId);
        dest.writeString(this.chaptername);
        dest.writeString(this.author);
        dest.writeString(this.type);
        dest.writeString(this.desc);
        dest.writeInt(this.episode);
        dest.writeInt(this.state);
        dest.writeString(this.content);
        dest.writeString(this.roles);
        dest.writeString(this.chapterimg);
        dest.writeString(this.createtime);
        dest.writeString(this.modifytime);
        dest.writeString(this.updatetime);
        dest.writeString(this.fadeback);
        dest.writeInt(this.charge);
        // isSubmited goes out as a single byte, the form the Parcel constructor decodes with
        // readByte() != 0.
        dest.writeByte(this.isSubmited ? (byte) 1 : (byte) 0);
    }

    /**
     * Android looks up this static field by the name CREATOR to unparcel the class;
     * createFromParcel delegates to the Parcel constructor and newArray returns a typed array of
     * nulls.
     */
    public static final Parcelable.Creator<ChapterInfoEntity> CREATOR = new Parcelable.Creator<ChapterInfoEntity>() {
        @Override
        public ChapterInfoEntity createFromParcel(Parcel source) {
            return new ChapterInfoEntity(source);
        }

        @Override
        public ChapterInfoEntity[] newArray(int size) {
            return new ChapterInfoEntity[size];
        }
    };
}
