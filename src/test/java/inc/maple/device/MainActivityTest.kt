/*
 * Checks MainActivity under Robolectric: its theme resolves to AppTheme with no title bar, its
 * React delegate hosts the component named main, and a back press finishes it on the default SDK
 * but leaves it running when SDK_INT reads R.
 */
package inc.maple.device

import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnAppThemeHostingMainAndBackFinishes() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Resolved from the resource APK: an unknown id would throw NotFoundException.
        assertEquals("AppTheme", activity.resources.getResourceEntryName(activity.themeResId))
        assertTrue(activity.theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowNoTitle)).getBoolean(0, false))
        assertEquals("main", activity.reactActivityDelegate.mainComponentName)

        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backOnAndroid11MovesTheTaskBack() {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is a static final field, so it is rewritten by reflection before the activity is
        // built, and the finally block puts the real value back so later tests in the same process
        // see the true level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

            @Suppress("DEPRECATION") activity.onBackPressed()
            assertFalse(activity.isFinishing)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
