/*
 * Callback contract for three actions, one of which receives a LampViewTemplate.
 */
package com.fx.fish.adapter

import com.fx.fish.entity.LampViewTemplate

interface FunctionDelegate {
    fun toMoreNow()
    fun toCustomNow()
    fun applyNow(template: LampViewTemplate)
}
