/*
 * Runs LandscapeDirImporter against a ContentProvider that serves a temporary folder as a
 * documents tree. setUp points the app's storage folder at the tree's storage subfolder, so
 * imported files end up as plain files under base/storage/YoWindow/my that the test reads back
 * directly. The provider answers queries with one row per document or per child. Its
 * createDocument and deleteDocument calls create and delete real files. Each file it lists or
 * creates gets a stream supplier on the shadow resolver, through which the importer's reads and
 * writes reach disk. base lives in the companion because Robolectric builds the provider from its
 * class.
 */
package valrira

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import app.system.SystemContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.core.thread.MainLooperThreadController
import rs.core.thread.ThreadControllerRegistry
import yo.core.options.GeneralOptions
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files

/**
 * Importing landscapes from a folder the user picks: the .yla files of a YoWindow/landscape folder
 * found anywhere below it move into the app's own "my" folder, other files stay, and a name that
 * is taken there gets a time suffix.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LandscapeDirImporterTest {
    /**
     * The document contract of a documents provider over a real folder, as DocumentFile speaks it
     * (queries with projections, create and delete calls); document ids are paths. Files are read
     * and written through streams registered with the resolver, since Robolectric's file
     * descriptors can't be closed on this JVM.
     */
    class FolderDocumentsProvider : ContentProvider() {
        /**
         * Shadow of the app's resolver; a supplier registered here is what answers when a document
         * uri is opened as a stream.
         */
        private val streams = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
        /**
         * Document ids are paths relative to base, so joining the id onto base finds the file; the
         * id storage maps to base/storage.
         */
        private fun file(uri: Uri) = File(base, DocumentsContract.getDocumentId(uri))
        /**
         * One row's columns. They are the id relative to base, the name, a directory or binary
         * mime type, flags allowing write, delete and creation inside, the size and the
         * modification time.
         */
        private fun values(f: File) = mapOf(Document.COLUMN_DOCUMENT_ID to f.relativeTo(base).path, Document.COLUMN_DISPLAY_NAME to f.name,
            Document.COLUMN_MIME_TYPE to if (f.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream",
            Document.COLUMN_FLAGS to (Document.FLAG_SUPPORTS_WRITE or Document.FLAG_SUPPORTS_DELETE or Document.FLAG_DIR_SUPPORTS_CREATE),
            Document.COLUMN_SIZE to f.length(), Document.COLUMN_LAST_MODIFIED to f.lastModified())
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
            // Without a projection every column is returned; base serves only to get the key set.
            val columns = projection ?: values(base).keys.toTypedArray()
            val cursor = MatrixCursor(columns)
            // A uri ending in children lists the folder's entries, sorted for a stable order; any
            // other uri yields the single row for the document itself. listFiles()!! throws if the
            // id is not a folder.
            val files = if (uri.lastPathSegment == "children") file(uri).listFiles()!!.sorted() else listOf(file(uri))
            files.forEach { f -> values(f).let { row -> cursor.addRow(columns.map { row[it] }.toTypedArray()) } }
            // Read streams are registered only for files a query has listed, so the importer can
            // open a file only after querying it.
            files.filter { it.isFile }.forEach { f ->
                streams.registerInputStreamSupplier(DocumentsContract.buildDocumentUriUsingTree(uri, f.relativeTo(base).path)) { FileInputStream(f) }
            }
            return cursor
        }
        override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
            // Both calls carry their target as the uri extra; for a create it is the parent
            // folder.
            val uri = extras!!.getParcelable<Uri>("uri")!!
            val out = Bundle()
            if (method == "android:createDocument") {
                val f = File(file(uri), extras.getString(Document.COLUMN_DISPLAY_NAME)!!)
                // A directory mime type makes a folder and anything else an empty file. A name
                // that already exists is not renamed here, so the returned uri then points at the
                // existing entry.
                if (extras.getString(Document.COLUMN_MIME_TYPE) == Document.MIME_TYPE_DIR) f.mkdirs() else f.createNewFile()
                val created = DocumentsContract.buildDocumentUriUsingTree(uri, f.relativeTo(base).path)
                // Gives the new document a write stream onto the real file, so the importer's copy
                // lands in f.
                streams.registerOutputStreamSupplier(created) { FileOutputStream(f) }
                out.putParcelable("uri", created)
            } else if (method == "android:deleteDocument") {
                // Recursive, so deleting a folder document removes its contents too.
                file(uri).deleteRecursively()
            }
            return out
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private val authority = "yo.test.documents"
    /**
     * Tree uri for a document id, which is a path under base such as storage or phone.
     */
    private fun tree(id: String) = DocumentsContract.buildTreeDocumentUri(authority, id).toString()

    @Before
    fun setUp() {
        val controller = MainLooperThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.register(controller, Thread.currentThread())
        ThreadControllerRegistry.mainThreadController = controller
        SystemContext.initialize("yo.app", RuntimeEnvironment.getApplication())
        platform.AppContext.init("test", RuntimeEnvironment.getApplication())
        // A fresh temporary folder for each test; storage is made first so that the app folder's
        // tree root exists.
        base = Files.createTempDirectory("saf").toFile()
        File(base, "storage").mkdirs()
        // Registered under the authority that tree() writes into its uris, so DocumentsContract
        // calls on them reach this provider.
        Robolectric.setupContentProvider(FolderDocumentsProvider::class.java, authority)
        YoStorage.landscapeStorageAccess = LandscapeStorage()
        // The app's folder is a tree on the same provider, so an import moves files between two
        // subtrees of base.
        GeneralOptions.instance.storageYoWindowFolder = tree("storage")
    }

    @Test
    fun landscapeFilesMoveIntoTheAppsOwnFolder() {
        // The landscape folder sits three levels below the picked phone folder, so the importer
        // has to search down to find it.
        val source = File(base, "phone/Download/YoWindow/landscape").apply { mkdirs() }
        File(source, "lake.yla").writeText("lake")
        File(source, "notes.txt").writeText("notes")
        val my = File(base, "storage/YoWindow/my").apply { mkdirs() }
        // An existing pier.yla in my forces the incoming one to take a suffixed name.
        File(my, "pier.yla").writeText("old pier")
        File(source, "pier.yla").writeText("new pier")

        val imported = LandscapeDirImporter().importLandscapes(tree("phone"))

        // Both .yla files are reported under their source names, even the one stored as pier_;
        // notes.txt is not.
        assertEquals(listOf("lake.yla", "pier.yla"), imported.map { it.file.name!! }.sorted())
        assertTrue(imported.all { it.targetDir == LandscapeStorage.StorageDirType.MY.value })
        assertEquals("lake", File(my, "lake.yla").readText())
        assertEquals("old pier", File(my, "pier.yla").readText())
        // Exactly one pier_ file exists and holds the imported text, while the old pier.yla keeps
        // its own.
        assertEquals(listOf("new pier"), my.listFiles()!!.filter { it.name.startsWith("pier_") }.map { it.readText() })
        // The .yla files are moved, not copied, and the other file stays where it was.
        assertFalse(File(source, "lake.yla").exists())
        assertTrue(File(source, "notes.txt").exists())
    }

    companion object {
        /**
         * Set in setUp before the provider is registered; the provider resolves every document id
         * against it.
         */
        lateinit var base: File
    }
}
