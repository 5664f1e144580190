/*
 * Checks how StorageRoots maps scheme URLs onto the app's directories, and that exists() tests the
 * mapped file.
 */
package rs.core.file

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import platform.AppContext
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StorageRootsTest {

    private lateinit var app: Application

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // Each test runs after AppContext is given this application, and the expected paths are
        // built from its cacheDir and filesDir.
        AppContext.init("test", app)
    }

    @Test
    fun urlsResolveUnderTheirRoots() {
        assertEquals(app.cacheDir.path + "/weather/a.json", StorageRoots.resolvePath("cache://weather/a.json"))
        assertEquals(app.filesDir.path + "/landscape/thumb/x.jpg", StorageRoots.resolvePath("assets://landscape/thumb/x.jpg"))
        assertEquals("/sdcard/x.png", StorageRoots.resolvePath("file:///sdcard/x.png"))
        assertEquals("/abs/path", StorageRoots.resolvePath("/abs/path"))
        assertEquals(StorageRoots.documentPath("document://my"), StorageRoots.resolvePath("document://my"))
        assertEquals(File(app.filesDir, "document/my").path, StorageRoots.documentPath("my"))
    }

    @Test
    fun existsLooksAtTheResolvedFile() {
        assertFalse(StorageRoots.exists("cache://nothing_here.png"))
        File(app.cacheDir, "here.png").writeText("x")
        assertTrue(StorageRoots.exists("cache://here.png"))
    }
}
