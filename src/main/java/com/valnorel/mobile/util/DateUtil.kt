/*
 * Formats and parses dates with SimpleDateFormat, and turns a timestamp string into a short
 * relative label such as minutes ago, yesterday or a plain date. Each formatting method builds a
 * new SimpleDateFormat, stores it in the shared df field and uses it at once, so df only ever
 * holds the pattern of the latest call. friendly_time parses its input with the default pattern,
 * compares calendar days through setFormat, and then picks a label from the elapsed hours or the
 * count of local days.
 */
package com.valnorel.mobile.util

import android.text.TextUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

object DateUtil {
     /**
      * Replaced on every setFormat or getCurrentTime call and read only within that same call.
      */
     private var df: SimpleDateFormat? = null

    /**
     * 设置格式
     */
    fun setFormat(format: String): String {
        df = SimpleDateFormat(format)
        return df!!.format(Date())
    }

    /**
     * 设置格式
     */
    fun setFormat(
     format: String = "yyyy-MM-dd HH:mm:ss",date: Date): String {
        // The default pattern applies only when date is passed by name, as in setFormat(date = d),
        // because a call with just one String resolves to the other overload.
        df = SimpleDateFormat(format)
        return df!!.format(date)
    }

    /**
     * 获得当前时间
     */
    fun getCurrentTime(format: String = "yyyy-MM-dd HH:mm:ss"): String {
        df = SimpleDateFormat(format)
        return df!!.format(Date())
    }

    /**
     * 获得当前日期
     */
     fun getCurrentDate(): Date {
        return Date()
    }

    /**
     * 按格式把字符串解析为日期
     */
     fun parse2Date(date: String,format: String = "yyyy-MM-dd HH:mm:ss"): Date {
        // Text that does not match the pattern makes parse throw a ParseException, which reaches
        // the caller.
        return SimpleDateFormat(format).parse(date)
    }

    /**
     * 两个时间比较
     * @param date1
     * @param date2
     * @return 两者相差的毫秒数
     */
     fun differ(date1: Date, date2: Date): Long {
        // Positive when date1 is later; for example, 10:00 minus 09:30 gives 1800000.
        return date1.time - date2.time
    }

    /**
     * 返回一个自定义的时间输出
     * @param sdate
     * @return
     */
     fun friendly_time(sdate: String): String {
        // An empty input gives an empty label without any parsing.
        if (TextUtils.isEmpty(sdate)) return ""
        var time = ""
        // The input must use the pattern "yyyy-MM-dd HH:mm:ss".
        var date = parse2Date(sdate)
        val cal = Calendar.getInstance()
        val curDate = setFormat("yyyy-MM-dd", cal.getTime())
        val paramDate = setFormat("yyyy-MM-dd", date)
        // On the same calendar day, whole hours elapsed are used; 95 minutes gives hour 1 and
        // "1小时前", while under an hour shows minutes, at least 1, so 20 seconds gives "1分钟前".
        if (curDate == paramDate) {
            var hour: Int = ((cal.getTimeInMillis() - date.time) / 3600000).toInt()
            if (hour == 0) {
                time = Math.max((cal.getTimeInMillis() - date.time) / 60000, 1)
                    .toString() + "分钟前"
            } else {
                time = "" + hour + "小时前"
            }
            return time
        } else {
            // Day numbers come from epoch milliseconds moved by the local zone's offset, so days
            // counts local midnights crossed.
            var lt = (date.time + cal.timeZone.getOffset(date.time)) / 86400000
            var ct = (cal.timeInMillis + cal.timeZone.getOffset(cal.timeInMillis)) / 86400000
            // For example, a date five local midnights back gives ct - lt = 5.
            var days = (ct - lt).toInt()
            if (days == 0) {
                var hour: Int = ((cal.getTimeInMillis() - date.time) / 3600000).toInt()
                if (hour == 0) {
                    time = Math.max((cal.getTimeInMillis() - date.time) / 60000, 1)
                        .toString() + "分钟前"
                } else {
                    time = "" + hour + "小时前"
                }
                return time
            }
            // Labels by day count: 1 is yesterday, 2 is the day before yesterday, 3 to 7 is "N天前",
            // 8 to 10 is "a week ago", and anything else, including a future date with negative
            // days, falls to a formatted date.
            if (days == 1) {
                time = "昨天"
            } else if (days == 2) {
                time = "前天"
            } else if (days >= 3 && days <= 7) {
                time = "" + days + "天前"
            } else if (days > 7 && days <= 10) {
                time = "一个礼拜前"
            } else {
                time = setFormat("yyy-MM-dd", date)
            }
        }
        return time
    }
}
