package yo.host.worker

import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.SerialExecutor
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.TaskExecutor
import com.google.common.util.concurrent.ListenableFuture
import org.robolectric.RuntimeEnvironment
import yo.activity.AppStart
import java.util.UUID
import java.util.concurrent.Executor

/**
 * Runs one worker as WorkManager does: made by the default worker factory from its class name,
 * given the request's input data, started on the main thread; the main looper then runs until
 * its future is done. Gives the result, or null when the work ended cancelled (or never ended).
 */
object WorkRun {
    fun run(workerClass: Class<out ListenableWorker>, input: Data = Data.EMPTY, runMs: Long = 20000): ListenableWorker.Result? {
        val direct = Executor { it.run() }
        val tasks = object : TaskExecutor {
            private val serial = SerialExecutor(direct)
            override fun postToMainThread(runnable: Runnable) = runnable.run()
            override fun getMainThreadExecutor(): Executor = direct
            override fun executeOnBackgroundThread(runnable: Runnable) = runnable.run()
            override fun getBackgroundExecutor(): SerialExecutor = serial
        }
        val params = WorkerParameters(UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 0, direct, tasks,
            WorkerFactory.getDefaultWorkerFactory(),
            { _, _, _ -> SettableFuture.create<Void>() as ListenableFuture<Void> },
            { _, _, _ -> SettableFuture.create<Void>() as ListenableFuture<Void> })
        val worker = WorkerFactory.getDefaultWorkerFactory()
            .createWorkerWithDefaultFallback(RuntimeEnvironment.getApplication(), workerClass.name, params)!!
        val future = worker.startWork()
        AppStart.runMainLooper(runMs) { future.isDone }
        return if (future.isDone && !future.isCancelled) future.get() else null
    }
}
