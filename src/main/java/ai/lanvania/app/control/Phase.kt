package ai.lanvania.app.control

/** The Control card's phase. */
enum class Phase { Reading, NoProfile, NoBoard, NotConnected, HeldByOther, Taking, Held, LinkLost, Refused, Stopped }
