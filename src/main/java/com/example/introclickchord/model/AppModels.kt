/*
 * Compares float arrays by content, where two nulls or the same reference are equal and a single
 * null is not.
 */
package com.example.introclickchord.model

import java.util.Arrays

private fun FloatArray?.contentEquals(other: FloatArray?): Boolean {
    if (this === other) return true
    if (this == null || other == null) return false
    return Arrays.equals(this, other)
}
