/*
 * Checks the data and formatting rules of User, VideoMeta, VideoUtil and formatTime under
 * Robolectric, so that the Android context, Uri and org.json classes behave for real. Each test
 * builds its inputs directly and compares them with literal strings or reparsed objects, so no
 * server or UI is involved.
 */
package com.pritelor.client

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.pritelor.client.ui.formatTime
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data and formatting rules: User, VideoMeta, VideoUtil, formatTime. */
@RunWith(RobolectricTestRunner::class)
class ModelRulesTest {

    @Test fun userRoundTripsAndFallsBack() {
        val user = User(4, "ann", "安妮", "approved")
        assertEquals(user, User.from(JSONObject(user.toJson())))
        // When nickname and status are missing, the nickname falls back to the username and the
        // status to "approved", as the expected User shows.
        assertEquals(User(5, "bob", "bob", "approved"), User.from(JSONObject("""{"id":5,"username":"bob"}""")))
        // Without an id, from throws instead of inventing one.
        assertThrows(Exception::class.java) { User.from(JSONObject("""{"username":"bob"}""")) }
    }

    @Test fun videoMetaRoundTripsKeepingAbsentFieldsNull() {
        val full = VideoMeta("/uploads/1.jpeg", 90_500, 1080, 1920, 300L)
        assertEquals(full, VideoMeta.from(full.toJson()))
        val sparse = VideoMeta(duration = 0)
        // Reparsing from the JSON text checks that absent optional fields come back null rather
        // than zero, while a duration of 0 stays 0.
        assertEquals(sparse, VideoMeta.from(JSONObject(sparse.toJson().toString())))
        // An empty thumb string reads as no thumb, which gives the all-default VideoMeta.
        assertEquals(VideoMeta(), VideoMeta.from(JSONObject("""{"thumb":""}""")))
    }

    @Test fun durationRoundsToSecondsAndSizeFallsBackToTheFile() {
        assertEquals("", VideoUtil.formatDuration(null))
        // Input is milliseconds, rounded to whole seconds: 499 gives 0 s and 89_500 gives 90 s,
        // shown as 1:30. Minutes are not folded into hours, so 3_661_000 ms shows as 61:01.
        assertEquals("0:00", VideoUtil.formatDuration(499))
        assertEquals("1:30", VideoUtil.formatDuration(89_500))
        assertEquals("61:01", VideoUtil.formatDuration(3_661_000))
        val context = ApplicationProvider.getApplicationContext<App>()
        // The size is read from the file the Uri points to, here 1234 bytes written into the cache
        // directory.
        val file = File(context.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(1234)) }
        assertEquals(1234L, VideoUtil.size(context, Uri.fromFile(file)))
    }

    @Test fun timeShowsTodayYesterdayThisYearAndOtherYears() {
        val now = Calendar.getInstance()
        // Builds a time at 00:05 a given number of days and years back, so every expected string
        // has a fixed clock part.
        val at = { days: Int, years: Int ->
            Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -days); add(Calendar.YEAR, -years); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 5) }
        }
        val format = { pattern: String, c: Calendar -> SimpleDateFormat(pattern, Locale.CHINA).format(c.time) }
        val today = at(0, 0)
        assertEquals("00:05", formatTime(today.timeInMillis))
        val yesterday = at(1, 0)
        // On 1 January, yesterday lies in the previous year, so the full-date form is expected
        // instead of 昨天.
        val sameYear = yesterday.get(Calendar.YEAR) == now.get(Calendar.YEAR)
        assertEquals(if (sameYear) "昨天 00:05" else format("yyyy年M月d日 HH:mm", yesterday), formatTime(yesterday.timeInMillis))
        val lastYear = at(0, 1)
        assertEquals(format("yyyy年M月d日 HH:mm", lastYear), formatTime(lastYear.timeInMillis))
        val january = Calendar.getInstance().apply { set(now.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 5) }
        // Runs only from 3 January on, because on 1 January this time is today and on 2 January it
        // is yesterday. Only then does the this-year form, with month and day but no year, apply.
        if (now.get(Calendar.DAY_OF_YEAR) > 2) assertEquals("1月1日 00:05", formatTime(january.timeInMillis))
    }
}
