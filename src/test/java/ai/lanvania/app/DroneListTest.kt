/*
 * The drone list's rules in plain JUnit: each outcome of one read as a state, parseDrones' rejects
 * and its live flag, and liveFirst's order.
 */
package ai.lanvania.app

import ai.lanvania.app.net.Reply
import ai.lanvania.app.session.Called
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class DroneListTest {
    private fun answered(code: Int, body: String) = droneListState { Called.Answered(Reply(code, body)) }

    @Test fun everyOutcomeOfOneReadBecomesAState() {
        assertSame(DroneListState.Failed, droneListState { error("boom") })
        assertSame(DroneListState.SignedOut, droneListState { Called.SignedOut })
        assertSame(DroneListState.Failed, droneListState { Called.Unavailable })
        assertSame(DroneListState.Failed, answered(204, """{"drones":[]}"""))
        assertSame(DroneListState.Failed, answered(200, "<html>"))
        assertSame(DroneListState.Empty, answered(200, """{"drones":[]}"""))
        assertEquals(
            DroneListState.Loaded(listOf(Drone("d1", "A", live = true))),
            answered(200, """{"drones":[{"id":"d1","name":"A","live":true}]}"""),
        )
    }

    @Test fun parseDronesRejectsBadElementsAndTakesLiveOnlyFromTrue() {
        for (bad in listOf("""{"drones":{}}""", """{"drones":[1]}""", """{"drones":[{"name":"A"}]}""", """{"drones":[{"id":"","name":"A"}]}""")) {
            assertNull(bad, parseDrones(bad))
        }
        val drones = parseDrones("""{"drones":[{"id":"a","name":"","live":"true"},{"id":"b","name":"B"},{"id":"c","name":"C","live":true}]}""")
        assertEquals(listOf(false, false, true), drones!!.map { it.live })
    }

    @Test fun liveFirstKeepsTheOrderWithinEachGroup() {
        val drones = listOf(Drone("a", ""), Drone("b", "", true), Drone("c", ""), Drone("d", "", true))
        assertEquals(listOf("b", "d", "a", "c"), liveFirst(drones).map { it.id })
    }
}
