package androidx.core

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.flow.MutableStateFlow

private fun stateFlow(value: Any?): () -> Any? = { MutableStateFlow(value) }

/** The initializers of tv3's lazy states. */
object nb2 {
    val g = { mutableStateListOf<nh0>() }
    val h = { mutableMapOf<Int, ei4>() }
    val i = stateFlow(fn6(false, 1))
    val k = stateFlow(rx3(1, "", 0.0))
    val l = stateFlow(t24(null, null))
    val n = stateFlow(MessageState(false, null))
    val u = { mutableIntStateOf(-1) }
    val s = stateFlow(Offset.Zero)
    val t = stateFlow(Offset.Zero)
    val B = stateFlow(Offset.Zero)
    val D = stateFlow(Offset.Zero)
    val o = { mutableStateMapOf<Int, Double>() }
    val j = { mutableStateMapOf<Int, Int>() }
    val m = stateFlow(emptyList<k26>())
    val w = stateFlow(0)
    val z = stateFlow(0)
    val r = stateFlow(0)
    val x = stateFlow(0)
    val y = stateFlow(0)
    val A = stateFlow(false)
    val q = stateFlow(false)
    val p = stateFlow(Offset.Zero)
}

// 2: the tutorial flag as a state; 3: auto-merge, which nothing turns on
fun rr3(viewModel: tv3, kind: Int): () -> Any? =
    if (kind == 2) {
        { mutableStateOf((viewModel.getGameStateFlow().value as fn6).a) }
    } else {
        { false }
    }

// The update functions for MutableStateFlow.update

// 2: the tutorial step; 3: the buy level
fun tf3(value: Int, kind: Int): (Any?) -> Any? =
    { if (kind == 2) (it as fn6).copy(b = value) else (it as rx3).copy(a = value) }

fun qv3(text: String, price: Double): (Any?) -> Any? = { (it as rx3).copy(b = text, c = price) }

fun kv3(showing: Boolean): (Any?) -> Any? = { (it as fn6).copy(a = showing) }

fun jv3(gameOver: Boolean, unused: Int): (Any?) -> Any? = { (it as MessageState).copy(gameOver = gameOver) }

fun qo2(text: String?, unused: Int): (Any?) -> Any? = { (it as MessageState).copy(text = text) }

fun z21(unused: Int, origin: nh0, target: nh0): (Any?) -> Any? = { t24(origin, target) }

// True when both are tiles of one level
fun bi(unused: Int, origin: nh0, target: nh0): () -> Boolean =
    { origin.b == 2 && target.b == 2 && origin.c == target.c }

fun ad1(unused: Int): Comparator<a26> = compareBy { it.a }
