package ru.welleza.launcher

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun resources() {
        val c = RuntimeEnvironment.getApplication()
        assertEquals("TODO_app_name", c.getString(R.string.app_name))
    }
}
