/*
 * Mutable chapter record that Android can pass between components by flattening it into a Parcel.
 * writeToParcel writes the fields as strings and ints in a fixed order. CREATOR rebuilds a copy by
 * creating an empty Chapter and reading the fields back in that same order. Text fields default to
 * empty and numbers to zero.
 */
package com.valnorel.mobile.beans

import android.os.Parcel
import android.os.Parcelable

class Chapter : Parcelable {

    var author = ""
    var charge: Int = 0
    var cover = ""
    var createTime = ""
    var episode: Int = 0
    var fkSeriesId: Int = 0
    var id: Int = 0
    var introduction = ""
    var status: Int = 0
    var title = ""
    var updateTime = ""
    var recommend = 0
    var readCount: Int = 0
    var likeCount: Int = 0

    /**
     * Reads every field in exactly the order writeToParcel writes them, since a mismatch would put
     * values in the wrong fields. It returns this so createFromParcel can create and fill a
     * Chapter in one expression.
     */
    private fun readFromParcel(`in`: Parcel): Chapter {
        author = `in`.readString()
        charge = `in`.readInt()
        cover = `in`.readString()
        createTime = `in`.readString()
        episode = `in`.readInt()
        fkSeriesId = `in`.readInt()
        id = `in`.readInt()
        introduction = `in`.readString()
        status = `in`.readInt()
        title = `in`.readString()
        updateTime = `in`.readString()
        recommend = `in`.readInt()
        readCount = `in`.readInt()
        likeCount = `in`.readInt()
        return this
    }

    /**
     * Returns 0 because only plain strings and ints are written, with no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Any field added here must be read back at the same position in readFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(author)
        dest.writeInt(charge)
        dest.writeString(cover)
        dest.writeString(createTime)
        dest.writeInt(episode)
        dest.writeInt(fkSeriesId)
        dest.writeInt(id)
        dest.writeString(introduction)
        dest.writeInt(status)
        dest.writeString(title)
        dest.writeString(updateTime)
        dest.writeInt(recommend)
        dest.writeInt(readCount)
        dest.writeInt(likeCount)
    }

    companion object {
        // Android looks this up as a public static field when unparceling
        @JvmField
        val CREATOR: Parcelable.Creator<Chapter> = object : Parcelable.Creator<Chapter> {
            override fun createFromParcel(source: Parcel): Chapter {
                return Chapter().readFromParcel(source)
            }

            override fun newArray(size: Int): Array<Chapter?> {
                // Slots start as null until the caller fills them.
                return arrayOfNulls(size)
            }
        }
    }
}
