/*
 * Runs FileDownloadWorker directly, outside WorkManager's scheduling, against a local HTTP server.
 * setUp registers the main-looper thread controller, initializes AppContext and the OkHttp client,
 * and starts a server on a free loopback port. The server answers 200 with fixed bytes only for
 * paths ending in /a.yla, and 404 for everything else. run() builds WorkerParameters whose
 * executors run tasks inline on the calling thread, starts the worker, and idles the main looper
 * until its future completes. The tests feed it the input that buildRequest produces.
 */
package rs.core.system

import android.os.Handler
import android.os.Looper
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.SerialExecutor
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.TaskExecutor
import com.google.common.util.concurrent.ListenableFuture
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.core.thread.MainLooperThreadController
import rs.core.thread.ThreadControllerRegistry
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

/**
 * The file download work as WorkManager runs it: the file lands in the requested folder and the
 * work succeeds; a server error ends it as failure, and a request without a folder fails the work.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FileDownloadWorkerTest {
    private lateinit var server: HttpServer
    /**
     * JUnit makes a new instance for each test method, so each test gets its own temporary folder.
     */
    private val dir: File = Files.createTempDirectory("downloads").toFile()

    @Before
    fun setUp() {
        val controller = MainLooperThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.register(controller, Thread.currentThread())
        ThreadControllerRegistry.mainThreadController = controller
        platform.AppContext.init("test", RuntimeEnvironment.getApplication())
        app.net.ClientHolder.client = okhttp3.OkHttpClient()
        // Port 0 lets the system pick a free port, which url() reads back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/landscapes/") { exchange ->
            val body = "landscape bytes".toByteArray()
            val found = exchange.requestURI.path.endsWith("/a.yla")
            // A length of -1 tells HttpServer there is no body, so the 404 is sent empty.
            exchange.sendResponseHeaders(if (found) 200 else 404, if (found) body.size.toLong() else -1)
            if (found) exchange.responseBody.write(body)
            exchange.close()
        }
        server.start()
    }

    @After
    fun tearDown() {
        server.stop(0)
    }

    private fun run(data: Data): ListenableWorker.Result {
        val direct = Executor { it.run() }
        val tasks = object : TaskExecutor {
            private val serial = SerialExecutor(direct)
            override fun postToMainThread(runnable: Runnable) = runnable.run()
            override fun getMainThreadExecutor(): Executor = direct
            override fun executeOnBackgroundThread(runnable: Runnable) = runnable.run()
            override fun getBackgroundExecutor(): SerialExecutor = serial
        }
        // The parameters use run attempt 0 and the inline executors, and the last two callbacks
        // return futures that are never set.
        val params = WorkerParameters(UUID.randomUUID(), data, emptyList(), WorkerParameters.RuntimeExtras(), 0, direct, tasks,
            WorkerFactory.getDefaultWorkerFactory(),
            { _, _, _ -> SettableFuture.create<Void>() as ListenableFuture<Void> },
            { _, _, _ -> SettableFuture.create<Void>() as ListenableFuture<Void> })
        val future = FileDownloadWorker(RuntimeEnvironment.getApplication(), params).startWork()
        val deadline = System.currentTimeMillis() + 10000
        // Idles the main looper every 5 ms, for up to 10 s, so work posted to the main thread can
        // run. get then returns the result, or throws ExecutionException if the work failed with
        // an exception.
        while (!future.isDone && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return future.get()
    }

    private fun url(name: String) = "http://127.0.0.1:${server.address.port}/landscapes/$name"

    @Test
    fun theFileIsDownloadedIntoTheFolderOrTheWorkFails() {
        val request = FileDownloadWorker.buildRequest(url("a.yla"), dir).build()
        assertEquals(ListenableWorker.Result.success(), run(request.workSpec.input))
        assertEquals("landscape bytes", File(dir, "a.yla").readText())

        val missing = FileDownloadWorker.buildRequest(url("b.yla"), dir).build()
        assertEquals(ListenableWorker.Result.failure(), run(missing.workSpec.input))
        assertTrue(!File(dir, "b.yla").exists())
    }

    /**
     * Without a folder in the input, the work's future ends exceptionally, and get in run()
     * rethrows that as ExecutionException.
     */
    @Test(expected = ExecutionException::class)
    fun aRequestWithoutAFolderFailsTheWork() {
        run(Data.Builder().putString("url", url("a.yla")).build())
    }
}
