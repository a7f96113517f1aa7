/*
 * Checks that an activity launch after startSdk delivers a SESSION_START and that the first
 * parcel's metaData holds exactly ten entries.
 */
package ir.dorravo

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class MetrixTest : SdkTest() {

    @Test
    fun startSendsTheFirstSessionStartToTheServer() {
        startSdk()
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        waitFor { events("SESSION_START").isNotEmpty() }
        assertEquals(10, (server.parcels[0]["metaData"] as Map<*, *>).size)
    }
}
