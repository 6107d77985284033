package com.example.introclickchord.ui

/**
 * 时间轴区域的高度比例。
 */
private const val TIMELINE_HEIGHT_FRACTION = 0.3f
