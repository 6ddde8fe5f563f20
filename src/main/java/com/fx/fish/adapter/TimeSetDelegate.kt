/*
 * Callbacks to apply a LampTemplateData or open more or custom time sets.
 */
package com.fx.fish.adapter

import com.fx.fish.entity.LampTemplateData

interface TimeSetDelegate {
    fun applyTimeSet(item: LampTemplateData)
    fun toMoreTimeSet()
    fun toCustomTimeSet()
}
