package ai.lanvania.app.control

/** What the Take profile read found. */
enum class TakeRead {
    /** The capabilities were read and accepted by the controller. */
    Ok,
    /** The capabilities were read but the controller found no profile in them. */
    NoProfile,
    /** Could not read the capabilities now, or the read was stopped. */
    Unavailable,
}
