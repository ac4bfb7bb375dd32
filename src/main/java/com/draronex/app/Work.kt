/*
 * Keeps one immutable State snapshot that worker code replaces through set, and sends each new
 * snapshot to listeners on the main looper.
 */
package com.draronex.app

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Holds the state of the current backup/restore job, independent of the Activity,
 * and notifies registered listeners of changes on the main thread.
 */
object Work {

    /**
     * Every field is a val, so an update builds a new State and passes it to set.
     */
    class State(
        val running: Boolean = false,
        val kind: String = "",
        val title: String = "",
        val detail: String = "",
        val cur: Int = 0,
        val total: Int = 0,
        val finished: Boolean = false,
        val error: String? = null,
        val summary: List<String> = emptyList(),
        val shareText: String = "",
        val smsTouched: Boolean = false,
    )

    @Volatile private var _state = State()
    val state: State get() = _state
    /**
     * The copy-on-write set lets listen and unlisten run during dispatch. Adding the same lambda
     * instance twice keeps one entry.
     */
    private val listeners = CopyOnWriteArraySet<(State) -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    fun listen(l: (State) -> Unit) { listeners.add(l) }
    fun unlisten(l: (State) -> Unit) { listeners.remove(l) }

    fun set(s: State) {
        _state = s
        // Each post captures its own s, so listeners get every snapshot in order even after _state
        // has moved on.
        main.post { listeners.forEach { it(s) } }
    }

    /**
     * Resets only when no job is running, and listeners are not notified.
     */
    fun clearFinished() { if (!_state.running) _state = State() }
}
