package androidx.core

import android.os.Looper
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// What the tests do as the game's screen would

// A pending level report lives in memory and would reach the next test's first start
fun launch(): ActivityController<MainActivity> {
    LevelReport.pending = null
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

fun start(): GameViewModel = launch().get().viewModel

fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

fun GameViewModel.tile(slot: Int) = getTiles()[slot]

// Writes a slot to the store and reloads the board from it
fun GameViewModel.put(slot: Int, state: Int, level: Int) {
    BoardStore.get().save(Tile(slot, state, level, slot, Offset.Zero))
    reloadData()
}

// Cells of 100 by 100 with the board's top-left at (0, 0), the sell area's centre at (1000, 1000)
fun GameViewModel.layout() {
    (boardSizeState.value as MutableStateFlow<Any?>).value = Offset(100f, 100f)
    (targetOffset.value as MutableStateFlow<Any?>).value = Offset(1000f, 1000f)
    reloadData()
}

// Drags the tile of a slot so that its centre lands on (x, y)
fun GameViewModel.dragTo(slot: Int, x: Float, y: Float) {
    (getSelectedIndex() as MutableIntState).intValue = slot
    val offset = getTileOffset(slot)
    onEvent(Drop(Offset(x - 50f - offset.x, y - 50f - offset.y)))
}

fun GameViewModel.drag(from: Int, to: Int) {
    val offset = getTileOffset(to)
    dragTo(from, offset.x + 50f, offset.y + 50f)
}

// The events posted on the app's bus while block runs
fun posted(block: () -> Unit): List<Any> {
    val events = ArrayList<Any>()
    val job = CoroutineScope(Dispatchers.Unconfined).launch { AppEvents.bus().collect { events.add(it) } }
    try {
        block()
    } finally {
        job.cancel()
    }
    return events
}

fun GameViewModel.message() = (messageState.value as MutableStateFlow<Any?>).value as MessageState

fun GameViewModel.score() = scoreState.value as Double

fun GameViewModel.boxes() = getTiles().filter { it.state == 0 }

// Waits for what a coroutine on the IO dispatcher writes
fun waitFor(check: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000L
    while (!check()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10L)
    }
}
