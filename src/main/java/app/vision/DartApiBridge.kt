/*
 * Forwards detector events to the Dart side through NativeToDartApi, and each send method is the
 * same pattern: wrap one API call in a lambda and post it to the main thread. Callers may
 * therefore be on any thread, and calls reach Dart in the order they were posted. The replies from
 * Dart go to consumer objects that ignore them. The one exception is the running-state callback,
 * which logs the flag it was created with.
 */
package app.vision

import android.os.Handler
import android.os.Looper
import app.vision.VisionLog.logError
import unnamed.DartError
import unnamed.NativeToDartApi

class DartApiBridge(
    val dartApi: NativeToDartApi
) {
    /**
     * Bound to the main Looper, so posted tasks run there one after another, in first-in-first-out
     * order.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    object BooleanResultConsumer : (Result<Boolean>) -> Unit {
        override operator fun invoke(p1: Result<Boolean>) {}
    }

    object FilesResultConsumer : (Result<Unit>) -> Unit {
        override fun invoke(p1: Result<Unit>) {
        }
    }

    /**
     * A new instance is made for each call, so the log line can name the running value that the
     * call sent.
     */
    class RunningStateCallback(private val running: Boolean) : (Result<Unit>) -> Unit {
        override fun invoke(p1: Result<Unit>) {
            logError("setRunning callback with $running")
        }
    }

    object DataResultConsumer : (Result<Unit>) -> Unit {
        override fun invoke(p1: Result<Unit>) {
        }
    }

    object ErrorResultConsumer : (Result<Unit>) -> Unit {
        override fun invoke(p1: Result<Unit>) {
        }
    }

    fun sendFiles(filePrefixArg: String, imagePathArg: String, jsonPathArg: String) {
        val task = {
            dartApi.sendFiles(
                filePrefixArg,
                imagePathArg,
                jsonPathArg,
                FilesResultConsumer
            )
        }

        mainHandler.post(task)
    }

    fun sendData(data: List<Boolean?>) {
        val task = {
            dartApi.sendData(
                data,
                DataResultConsumer
            )
        }

        mainHandler.post(task)
    }

    fun sendError(errorArg: DartError, message: String?) {
        val task = {
            dartApi.sendError(
                errorArg,
                message,
                ErrorResultConsumer
            )
        }

        mainHandler.post(task)
    }

    /**
     * A null value is sent as false, because the Dart call takes a non-null Boolean.
     */
    fun sendBoolean(value: Boolean?) {
        val task = {
            dartApi.sendBoolean(
                value ?: false,
                BooleanResultConsumer
            )
        }

        mainHandler.post(task)
    }

    /**
     * The state is logged once when the task runs on the main thread and again when Dart replies.
     */
    fun sendRunningState(running: Boolean) {
        val task = {
            logError("setRunning called with $running")
            dartApi.setRunning(running, RunningStateCallback(running))
        }

        mainHandler.post(task)
    }
}
