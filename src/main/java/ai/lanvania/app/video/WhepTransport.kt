/*
 * Signaling calls that post an offer for an asset and end a resource.
 */
package ai.lanvania.app.video

interface WhepTransport {
    fun offer(assetId: String, sdp: String): OfferResult
    fun end(resource: String)
}
