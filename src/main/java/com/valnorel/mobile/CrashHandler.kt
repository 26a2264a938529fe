package com.valnorel.mobile

import android.content.Context
import android.os.Build
import com.valnorel.mobile.util.FileUtil
import com.valnorel.mobile.util.PhoneUtil
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes the stack trace of an uncaught exception to FileUtil.crashfDir
 * ("crash-yyyyMMdd-HHmmss-SSS.log"), then hands the exception on to the previous default handler.
 */
class CrashHandler private constructor() : Thread.UncaughtExceptionHandler {

    companion object {
        private val INSTANCE = CrashHandler()

        @JvmStatic
        fun getInstance(): CrashHandler {
            return INSTANCE
        }
    }

    private var context: Context? = null
    private var defaultHandler: Thread.UncaughtExceptionHandler? = null

    fun init(context: Context) {
        this.context = context.applicationContext ?: context
        val current = Thread.getDefaultUncaughtExceptionHandler()
        // A second init must not make this handler its own "previous" one.
        if (current !== this) {
            defaultHandler = current
            Thread.setDefaultUncaughtExceptionHandler(this)
        }
    }

    override fun uncaughtException(thread: Thread, ex: Throwable) {
        try {
            saveCrashInfo(thread, ex)
        } catch (e: Throwable) {
            // Writing the log must never hide the original crash.
        }
        val previous = defaultHandler
        if (previous != null) {
            previous.uncaughtException(thread, ex)
        } else {
            // What the JVM does with no handler at all.
            System.err.print("Exception in thread \"" + thread.name + "\" ")
            ex.printStackTrace()
        }
    }

    private fun saveCrashInfo(thread: Thread, ex: Throwable) {
        val now = Date()
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        pw.println("time: " + SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now))
        pw.println("app: " + PhoneUtil.packageName + " " + PhoneUtil.getAppVersion())
        pw.println("device: " + Build.BRAND + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")")
        pw.println("thread: " + thread.name)
        pw.println()
        ex.printStackTrace(pw)
        pw.flush()

        val dir = FileUtil.crashfDir
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val name = "crash-" + SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(now) + ".log"
        File(dir, name).writeText(sw.toString(), Charsets.UTF_8)
    }
}
