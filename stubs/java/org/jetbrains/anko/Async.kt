/*
 * STAND-IN for the doAsync / uiThread helpers of the Anko library (org.jetbrains.anko), which this
 * build does not take from a registry. Written from this app's caller (StoryIntroduceActivity)
 * only; it is not the library's code.
 */
package org.jetbrains.anko

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** Receiver of a doAsync block. It holds the caller weakly, so a background task does not keep an activity alive. */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val backgroundExecutor: ExecutorService = Executors.newCachedThreadPool { r ->
    Thread(r, "anko-doAsync").apply { isDaemon = true }
}
private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

/**
 * Runs [task] on a background thread. An exception thrown by the task goes to [exceptionHandler]
 * if given; otherwise it is logged and dropped.
 */
fun <T> T.doAsync(exceptionHandler: ((Throwable) -> Unit)? = null,
                  task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return backgroundExecutor.submit<Unit> {
        try {
            context.task()
        } catch (t: Throwable) {
            if (exceptionHandler != null) exceptionHandler(t) else Log.e("doAsync", "background task failed", t)
        }
    }
}

/**
 * Runs [f] on the main thread with the doAsync caller, if that is still alive when [f] runs: not
 * collected, and not a finishing Activity. Returns false if the caller was already gone.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    if (weakRef.get() == null) return false
    val run = Runnable {
        val receiver = weakRef.get() ?: return@Runnable
        if (receiver is Activity && receiver.isFinishing) return@Runnable
        f(receiver)
    }
    if (Looper.myLooper() == Looper.getMainLooper()) run.run() else mainHandler.post(run)
    return true
}
