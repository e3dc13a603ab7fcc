package ru.welleza.launcher

import android.content.Intent
import android.widget.GridView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun homeStarts() {
        TestApps.install(RuntimeEnvironment.getApplication(), "com.example.kino", "Кино")
        val home = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get()
        assertTrue(home.findViewById<GridView>(R.id.appsGrid).count >= 5)
    }
}
