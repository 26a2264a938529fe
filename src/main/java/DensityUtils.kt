/*
 * Converts between pixels and dp or sp using the display metrics of HookedApplication.instance,
 * which is read once when the companion is first used, so the application's init() must already
 * have run.
 */
import android.content.Context

import com.valnorel.mobile.HookedApplication

class DensityUtils {

    companion object {

        val context: Context = HookedApplication.instance

        fun px2dp(pxValue: Float): Float {
            val scale = context.resources.displayMetrics.density
            // The added 0.5f stays in the Float result: 30px at density 3 gives 10.5, not 10.
            return pxValue / scale + 0.5f
        }

        fun dp2px(dipValue: Float): Float {
            val scale = context.resources.displayMetrics.density
            return dipValue * scale + 0.5f
        }

        fun px2sp(pxValue: Float): Float {
            val fontScale = context.resources.displayMetrics.scaledDensity
            return pxValue / fontScale + 0.5f
        }

        fun sp2px(spValue: Float): Float {
            val fontScale = context.resources.displayMetrics.scaledDensity
            return spValue * fontScale + 0.5f
        }
    }
}
