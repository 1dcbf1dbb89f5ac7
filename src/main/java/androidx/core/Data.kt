package androidx.core

import androidx.compose.ui.geometry.Offset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object bw2 {
    // The day of an epoch-millisecond time, as the DAILY_MERGE_NUM key ends
    fun I0(time: Long): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(time))
}

/** A tile: slot a, state b (-1 locked, 1 empty, 0 a new box, 2 a tile, 3 a bonus tile), level or bonus id c, d, offset e. */
data class nh0(val a: Int, val b: Int, val c: Int, val d: Int, val e: Offset)

/** A stored board row: a() level, b() slot, c() state. */
interface jh0 {
    fun a(): Int

    fun b(): Int

    fun c(): Int
}

/** The row that resetGame inserts. */
data class o10(val a: Int, val b: Int, val c: Int)

/** The row that is read back: slot a, state b, level c. */
data class ch0(val a: Int, val b: Int, val c: Int) : jh0 {
    override fun a() = c

    override fun b() = a

    override fun c() = b
}

/** The merge selection: origin a, target b. */
data class t24(val a: nh0?, val b: nh0?)

/** A new best level and how many slots it unlocked. */
data class u24(val a: Int, val b: Int?)

/** Tutorial showing a, tutorial step b. */
data class fn6(val a: Boolean, val b: Int)

/** Buy level a, price text b, price c. */
data class rx3(val a: Int, val b: String, val c: Double)

/** A bonus option: block a, pattern b, block c. */
data class k26(val a: Int, val b: Int, val c: Int)

/** Slot a at list index b. */
data class a26(val a: Int, val b: Int)

/** An offline reward: millis away, income for them. */
data class bi4(val a: Long, val b: Double)

data class ei4(val a: Long)

data class h76(val a: String)

/** What messageState holds: the game-over flag and a message text. */
data class MessageState(val gameOver: Boolean, val text: String?)

sealed class ya2

object ta2 : ya2()

object ja2 : ya2()

object ma2 : ya2()

object ha2 : ya2()

object ia2 : ya2()

object ka2 : ya2()

object oa2 : ya2()

object wa2 : ya2()

class na2(val a: Offset) : ya2()

class la2(val a: Int, val b: Int, val c: Boolean, val d: Boolean, val e: (() -> Unit)?) : ya2()

class ga2(val a: jh0) : ya2()

class pa2(val a: k26) : ya2()

class ra2(val a: Int) : ya2()

class sa2(val a: Double, val b: Int) : ya2()

class ua2(val a: Boolean) : ya2()

class xa2(val a: Int) : ya2()

class qa2(val a: Int) : ya2()

class va2(val a: Int, val b: Long) : ya2()

// Events on the app's bus (vk6)

data class nd2(val a: bi4?)

data class md2(val a: u24)

data class od2(val a: Int)
