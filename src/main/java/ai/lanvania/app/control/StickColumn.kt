/*
 * Groups control names into three columns, each listing the controls it covers.
 */
package ai.lanvania.app.control

/** The two sticks plus the LD1 dial. */
enum class StickColumn(val controls: List<String>) {
    Left(listOf("left_x", "left_y")),
    Dial(listOf("ld1")),
    Right(listOf("right_x", "right_y")),
}
