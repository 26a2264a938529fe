package com.valnorel.mobile.beans

import android.os.Parcel
import android.os.Parcelable

class Story() : Parcelable{
    /**作者*/
    var author: String? = null

    /**收费 0=免费   1=付费 */
    var charge: Int = 0

    /**图片路径*/
    var cover: String? = null

    /**创建时间*/
    var createTime: String? = null

    /**id*/
    var id: Int = 0

    /**简介*/
    var introduction: String? = null

    /**状态*/
    var status: Int = 0

    /**标题*/
    var title: String? = null

    /**修改时间*/
    var updateTime: String? = null

    var fkCategoryId: Int = 0


    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order here must match the read order in readFromParcel exactly. A parcel
     * has no field names, so swapping or inserting a line shifts every later value.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.author)
        dest.writeInt(this.charge)
        dest.writeString(this.cover)
        dest.writeString(this.createTime)
        dest.writeInt(this.id)
        dest.writeString(this.introduction)
        dest.writeInt(this.status)
        dest.writeString(this.title)
        dest.writeString(this.updateTime)
        dest.writeInt(this.fkCategoryId)
    }

    /**
     * Reads fields in the same order writeToParcel wrote them. Any field added there needs a
     * matching read here at the same position.
     */
    private fun readFromParcel(parcel: Parcel): Story {
        this.author = parcel.readString()
        this.charge = parcel.readInt()
        this.cover = parcel.readString()
        this.createTime = parcel.readString()
        this.id = parcel.readInt()
        this.introduction = parcel.readString()
        this.status = parcel.readInt()
        this.title = parcel.readString()
        this.updateTime = parcel.readString()
        this.fkCategoryId = parcel.readInt()
        return this
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Android looks up by name when
         * unparceling.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Story> = object : Parcelable.Creator<Story> {
            override fun createFromParcel(source: Parcel): Story {
                return Story().readFromParcel(source)
            }

            override fun newArray(size: Int): Array<Story?> {
                return arrayOfNulls(size)
            }
        }
    }
}
