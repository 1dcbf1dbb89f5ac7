package androidx.core

import androidx.compose.runtime.IntState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SnapshotMutationPolicy
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.random.Random
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// The library types and calls that tv3 names in its own way.

typealias kz2 = Job
typealias d72 = () -> Unit
typealias eb6 = Lazy<Any?>
typealias fr4 = MutableState<Any?>
typealias dr4 = MutableIntState
typealias rz5 = MutableIntState
typealias m74 = IntState
typealias cr4 = MutableFloatState
typealias h06<T> = SnapshotStateList<T>
typealias n84 = MutableStateFlow<Any?>
typealias o84 = StateFlow<Any?>

fun kz2.a(cause: CancellationException?) = cancel(cause)

fun kz2.b(): Boolean = isCompleted

fun MutableIntState.h(): Int = intValue

fun MutableIntState.j(value: Int) {
    intValue = value
}

fun MutableFloatState.h(): Float = floatValue

fun MutableFloatState.i(value: Float) {
    floatValue = value
}

object vh {
    // mask is unused
    fun P1(
        scope: CoroutineScope,
        context: CoroutineContext?,
        start: CoroutineStart?,
        block: suspend CoroutineScope.() -> Unit,
        mask: Int
    ): kz2 = scope.launch(context ?: EmptyCoroutineContext, start ?: CoroutineStart.DEFAULT, block)
}

object f60 {
    fun f0(viewModel: ViewModel): CoroutineScope = viewModel.viewModelScope
}

object k91 {
    val c: CoroutineDispatcher = Dispatchers.IO
}

object aw2 {
    fun V0(initializer: () -> Any?): eb6 = lazy(initializer)

    fun h1(value: Any?, policy: SnapshotMutationPolicy<Any?>): fr4 = mutableStateOf(value, policy)

    fun g1(value: Int): dr4 = mutableIntStateOf(value)
}

object k86 {
    val a: SnapshotMutationPolicy<Any?> = structuralEqualityPolicy()
}

object r71 {
    fun h1(flow: n84, function: (Any?) -> Any?) = flow.update(function)

    fun j0(): h76 = h76("Not enough coins")
}

object fr6 {
    fun X0(value: Float): cr4 = mutableFloatStateOf(value)

    // The failure is dropped, as in runCatching.
    fun S(exception: Throwable): Any = Result.failure<Unit>(exception)

    // AES (ECB, PKCS5 padding) of text under key, in Base64
    fun p(text: String, key: String): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"))
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.toByteArray()))
    }
}

object zw6 {
    fun <T> T0(vararg elements: T): List<T> = elements.toList()

    fun <T> S0(element: T): List<T> = listOf(element)

    fun <T : Comparable<T>> Y(value: T, maximum: T): T = value.coerceAtMost(maximum)

    fun <T : Comparable<T>> Z(value: T, maximum: T): T = value.coerceAtMost(maximum)

    fun c0(value: Int, minimum: Int, maximum: Int): Int = value.coerceIn(minimum, maximum)
}

object wn0 {
    fun <T> p2(list: Collection<T>, random: Random): T = list.random(random)

    fun <T> k2(list: Iterable<T>, elements: Set<T>): List<T> = list.minus(elements)

    fun <T> x2(list: Iterable<T>, count: Int): List<T> = list.take(count)

    fun <T> E2(list: Iterable<T>): Set<T> = list.toSet()

    fun <T : Comparable<T>> v2(list: Iterable<T>): List<T> = list.sorted()
}

object un0 {
    fun <T> L1(list: MutableList<T>, comparator: Comparator<in T>) = list.sortWith(comparator)
}

object yz3 {
    fun m2(array: IntArray, value: Int): Boolean = array.contains(value)
}

object e45 {
    val b: Random = Random.Default
    val c: Random = Random.Default
}

fun Random.c(from: Int, until: Int): Int = nextInt(from, until)

object rl {
    fun C(first: String, second: String): String = first + second
}

object bn4 {
    fun r(text: String, number: Int): String = text + number
}

object nq1 {
    val b: List<Nothing> = emptyList()
}
