/*
 * Turns one call to a drone source into a screen state. The source is read once, the reply is
 * checked and parsed, and separate helpers order the drones and validate the body.
 */
package ai.lanvania.app

import ai.lanvania.app.session.Called

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The drones with the live ones first; within each group the original order is kept.
 */
fun liveFirst(drones: List<Drone>): List<Drone> = drones.filter { it.live } + drones.filterNot { it.live }

/**
 * Resolve the source into a state the screen renders. An exception from the source, an unavailable
 * backend, a non-200 code or an unparseable body all become Failed; a lapsed session arrives as
 * [Called.SignedOut] and is rendered as such, with no recovery here.
 */
fun droneListState(read: () -> Called): DroneListState {
    // Any exception from the source is caught here, so the caller always gets a state back.
    val called = try {
        read()
    } catch (_: Exception) {
        return DroneListState.Failed
    }
    val reply = when (called) {
        Called.SignedOut -> return DroneListState.SignedOut
        Called.Unavailable -> return DroneListState.Failed
        is Called.Answered -> called.reply
    }
    // Only exactly 200 counts; other 2xx codes also become Failed.
    if (reply.code != 200) return DroneListState.Failed
    val drones = parseDrones(reply.body) ?: return DroneListState.Failed
    // An empty valid list is kept apart from failure.
    return if (drones.isEmpty()) DroneListState.Empty else DroneListState.Loaded(drones)
}

/**
 * The drones from a list body, or null when the body is not a valid list: not JSON, no "drones"
 * array, an element that is not an object, or one without a string id and name, or with an empty id.
 */
fun parseDrones(body: String): List<Drone>? = try {
    val root = JSONObject(body)
    // opt returns null for a missing key, and the cast rejects a non-array value.
    val array = root.opt("drones") as? JSONArray ?: return null
    val result = ArrayList<Drone>(array.length())
    for (index in 0 until array.length()) {
        val element = array.opt(index) as? JSONObject ?: return null
        val id = element.opt("id") as? String ?: return null
        val name = element.opt("name") as? String ?: return null
        // An empty name is accepted; only the id must be non-empty.
        if (id.isEmpty()) return null
        // live is set only for a JSON boolean true; a missing value or the string "true" gives
        // false.
        result.add(Drone(id = id, name = name, live = element.opt("live") == true))
    }
    result
} catch (_: JSONException) {
    null
}
