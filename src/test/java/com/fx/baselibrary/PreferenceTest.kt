/*
 * Checks that Preference-delegated properties store a String and an Int and read them back. It
 * also checks that storing a List is expected to throw IllegalArgumentException.
 */
package com.fx.baselibrary

import com.fx.baselibrary.ext.Preference
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferenceTest {
    private var nickName by Preference("nickName", "")
    private var count by Preference("count", 0)

    @Test
    fun storesEachTypeAndReadsItBack() {
        assertEquals("", nickName)
        nickName = "小鱼"
        count = 3
        // A new delegate with the same key reads the value, so it was stored and not just held by
        // the first delegate.
        assertEquals("小鱼", Preference("nickName", "").getValue(null, this::nickName))
        assertEquals(3, count)
    }

    @Test(expected = IllegalArgumentException::class)
    fun refusesATypeItCannotStore() {
        var list by Preference("list", listOf("a"))
        list = listOf("b")
    }
}
