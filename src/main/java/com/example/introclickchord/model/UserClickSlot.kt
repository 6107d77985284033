package com.example.introclickchord.model

/** One of the fixed user-import slots (0,1,2 → ClickType.USER_1..3).
 *  uri == null means the slot is empty. */
data class UserClickSlot(val uri: String? = null, val name: String = "Custom")
