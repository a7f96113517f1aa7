/*
 * Tests pieces the SDK shares across features. First, that the user id and session number carry
 * over to a second initialize. Then PreferenceStorage's delegates, lists and expiring maps over a
 * plain preferences file, and its saving while another thread writes. Finally the Moshi time-unit
 * annotations and ServerTimeManager's offset rule. The storage tests build PreferenceStorage
 * directly on a private file named test, not the SDK's own file.
 */
package ir.dorravo

import android.content.SharedPreferences
import ir.dorravo.storage.Days
import ir.dorravo.storage.Hours
import ir.dorravo.storage.Milliseconds
import ir.dorravo.storage.Minutes
import ir.dorravo.storage.PreferenceStorage
import ir.dorravo.storage.Seconds
import ir.dorravo.storage.Time
import ir.dorravo.support.MoshiProvider
import ir.dorravo.support.ServerTimeManager
import java.util.concurrent.TimeUnit.DAYS
import java.util.concurrent.TimeUnit.HOURS
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.MINUTES
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class SharedPartsTest : SdkTest() {
    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    private val prefs get() = app.getSharedPreferences("test", 0)

    @Test
    fun userIdAndSessionNumberSurviveARestart() {
        startSdk()
        Robolectric.buildActivity(HomeActivity::class.java).setup().pause()
        waitFor { events("SESSION_STOP").isNotEmpty() }
        // The id the server assigned to the androidId stamped into the first parcel.
        val userId = server.userIdFor(stamp("deviceInfo", 0)["androidId"])
        val sdkPrefs = app.getSharedPreferences("metrix_preferences", 0)
        // After one finished session, the SDK's own file must hold that user id and a session
        // number of 1.
        waitFor { sdkPrefs.getString("user_id", "") == userId && sdkPrefs.getInt("user_session_number", 0) == 1 }

        // A second initialize acts as the restart; the parcel carrying the new event must reuse
        // the stored user id and session number.
        Metrix.initialize(app, "test-app")
        Metrix.newEvent("restarted")
        waitFor { events("CUSTOM_EVENT").any { it["name"] == "restarted" } }
        val p = server.parcels.indexOfFirst { (it["events"] as List<*>).any { e -> (e as Map<*, *>)["name"] == "restarted" } }
        assertEquals(userId, stamp("userInfo", p)["userId"])
        assertEquals(1.0, events("CUSTOM_EVENT").first { it["name"] == "restarted" }["sessionNum"])
    }

    @Test
    fun pendingValuesWinAndValuesPersistWhileExpiredEntriesArePruned() {
        // Seeds earlier-saved values; m_expire gives x the value 1 and y 9000000000000, and the
        // test expects getMap to drop x and keep y.
        prefs.edit().putString("s", "old").putInt("i", 1).putBoolean("b", true).putString("t", "1")
            .putString("m", """{"x":"1","y":"2"}""").putString("m_expire", """{"x":1,"y":9000000000000}""").commit()
        val first = PreferenceStorage(MoshiProvider(), prefs)
        var s by first.createString("s", "")
        var i by first.createInt("i", 0)
        var b by first.createBoolean("b", false)
        var t by first.createObject("t", Time(0, MILLISECONDS), Time::class.java)
        // Reads straight after the assignments must give the new values even though saving runs
        // asynchronously; Time(5, SECONDS) reads back as 5000 ms.
        s = "new"; i = 2; b = false; t = Time(5, SECONDS)
        assertEquals(listOf("new", 2, false, 5000L), listOf(s, i, b, t.millis()))
        first.getList("l", String::class.java).addAll(listOf("a", "b"))
        first.getMap("m", String::class.java) { 60_000 }
        // Saving is asynchronous, so the file is polled until s, the list and the pruned map have
        // all been written.
        waitFor { prefs.getString("s", "") == "new" && prefs.contains("l") && !prefs.getString("m", "")!!.contains("x") }

        // A fresh storage over the same file sees only what was saved, so matching values prove
        // they persisted.
        val second = PreferenceStorage(MoshiProvider(), prefs)
        val s2 by second.createString("s", "")
        val i2 by second.createInt("i", 0)
        // Default true here, so reading false proves the stored value is used.
        val b2 by second.createBoolean("b", true)
        val t2 by second.createObject("t", Time(0, MILLISECONDS), Time::class.java)
        assertEquals(listOf("new", 2, false, 5000L), listOf(s2, i2, b2, t2.millis()))
        assertEquals(listOf("a", "b"), second.getList("l", String::class.java).toList())
        assertEquals(mapOf("y" to "2"), second.getMap("m", String::class.java).toMap())
    }

    @Test
    fun aValueSetFromAnotherThreadWhileASaveRunsIsSavedToo() {
        val real = prefs
        var setter: Thread? = null
        lateinit var late: PreferenceStorage.StringPreference
        // Delegates every call to the real preferences except edit, whose editor is wrapped.
        val storage = PreferenceStorage(MoshiProvider(), object : SharedPreferences by real {
            override fun edit(): SharedPreferences.Editor = real.edit().let { e ->
                object : SharedPreferences.Editor by e {
                    // The first save lets an io thread set a value just before it clears what it saved.
                    override fun apply() {
                        e.apply()
                        // setter stays set afterwards, so only the first apply starts the writing
                        // thread; join waits at most 300 ms for it.
                        if (setter == null) setter = thread { late.store("set") }.apply { join(300) }
                    }
                }
            }
        })
        // Created before any save, so the thread started during the first save has a preference to
        // write.
        late = storage.createString("late", "") as PreferenceStorage.StringPreference
        (storage.createString("first", "") as PreferenceStorage.StringPreference).store("1")
        // Passes only if the value set during the first save reaches the real file, whether
        // through that save or a later one.
        waitFor { real.getString("late", "") == "set" }
    }

    @Test
    fun eachTimeUnitAnnotationReadsAndWritesItsUnit() {
        // Each annotation picks an adapter that reads and writes a bare number in its unit: "3"
        // reads as Time(3, unit), and two units' worth of milliseconds writes back as "2".
        val moshi = MoshiProvider().moshi
        mapOf(Milliseconds::class.java to MILLISECONDS, Seconds::class.java to SECONDS, Minutes::class.java to MINUTES,
            Hours::class.java to HOURS, Days::class.java to DAYS).forEach { (annotation, unit) ->
            val adapter = moshi.adapter<Time>(Time::class.java, annotation)
            assertEquals(Time(3, unit), adapter.fromJson("3"))
            assertEquals("2", adapter.toJson(Time(unit.toMillis(2), MILLISECONDS)))
        }
        // With no annotation, a bare number is read as milliseconds.
        assertEquals(Time(3, MILLISECONDS), moshi.adapter(Time::class.java).fromJson("3"))
    }

    @Test
    fun serverTimeReplacesTheOffsetOnlyWhenAnHourOrMoreOff() {
        val manager = ServerTimeManager(PreferenceStorage(MoshiProvider(), prefs))
        // Server times are set 30, 120, 59, -61 and -10 minutes from the local clock. The expected
        // offsets 0, 120, 120, -61, -61 show that only differences of 60 minutes or more replace
        // the offset. 59 keeps 120 even though it is 61 minutes from 120.
        val offsets = listOf(30L, 120L, 59L, -61L, -10L).map { minutes ->
            manager.setServerTime(Time(System.currentTimeMillis() + minutes * 60_000, MILLISECONDS))
            // Rounds to whole minutes because a few milliseconds pass between building the server
            // time and the manager reading the clock.
            Math.round(manager.serverDifferenceTime.millis() / 60_000.0)
        }
        assertEquals(listOf(0L, 120L, 120L, -61L, -61L), offsets)
    }
}
