package com.example.introclickchord.model

/**
 * `USER_1`..`USER_3` are user slots with [userSlotIndex] 0..2; built-in types have
 * [userSlotIndex] -1.
 */
enum class ClickType(val display: String, val userSlotIndex: Int = -1) {
    HIHAT_1("Hihat 1"),
    HIHAT_2("Hihat 2"),
    RIMSHOT("Rimshot"),
    STICKS("Sticks"),
    USER_1("Custom", 0),
    USER_2("Custom", 1),
    USER_3("Custom", 2);

    val isUserSlot: Boolean get() = userSlotIndex >= 0

    companion object {
        /**
         * This keeps declaration order and drops USER_1..USER_3, which all share the label Custom.
         */
        val builtIns = ClickType.entries.filter { !it.isUserSlot }
    }
}
