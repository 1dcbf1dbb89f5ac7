package androidx.core

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Base64
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.math.pow
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** The board's blocks, the bonus patterns, incomes and prices. */
object ca2 {
    // The nine 2x2 blocks, ordered so that with 5, 4, 3, 2, 1, 0 slots locked exactly the first
    // 5, 6, 6, 7, 8, 9 are fully unlocked
    val a: Lazy<Any?> = lazy {
        listOf(
            listOf(0, 1, 4, 5), listOf(1, 2, 5, 6), listOf(2, 3, 6, 7),
            listOf(6, 7, 10, 11), listOf(5, 6, 9, 10), listOf(4, 5, 8, 9),
            listOf(10, 11, 14, 15), listOf(9, 10, 13, 14), listOf(8, 9, 12, 13)
        )
    }

    // One pattern a bonus id: pattern i is four tiles of level 5 * (i + 1)
    val b: Lazy<Any?> = lazy { List(8) { index -> List(4) { 5 * (index + 1) } } }

    fun e(index: Int): Int = 100001 + index

    // Income per second of a tile
    fun c(level: Int): Double = 5 * 2.0.pow(level - 1)

    // Price of a tile after buyCount buys at its level
    fun d(buyCount: Int, level: Int): Double = 100 * 2.0.pow(level - 1) * 1.1.pow(buyCount)
}

object qr6 {
    // A whole number below 1000, then K, M, B, T with up to two decimals, past that 1.23E18
    fun a(value: Double): String {
        var shortened = value
        var unit = -1
        while (shortened >= 1000 && unit < 3) {
            shortened /= 1000
            unit++
        }
        if (unit < 0) {
            return value.toLong().toString()
        }
        val past = shortened >= 1000
        val format = DecimalFormat(if (past) "0.##E0" else "0.##", DecimalFormatSymbols.getInstance(Locale.US))
        format.roundingMode = RoundingMode.DOWN
        return if (past) format.format(value) else format.format(shortened) + "KMBT"[unit]
    }
}

/** The guarded number behind score and incomes: d the value, e half a random key plus the value. */
class oh4(value: Double) {
    val a: Lazy<Any?> = lazy { Random.nextInt(1, Int.MAX_VALUE) }

    var d: Double = a(value)

    var e: Double = (a.value as Number).toDouble() / 2 + d

    fun a(value: Double): Double = value.coerceIn(0.0, Double.MAX_VALUE)

    fun c(): Double = d
}

/** SharedPreferences: the game file (flag true) or the settings file (false). */
class gw3 private constructor(private val preferences: SharedPreferences) {
    fun d(): Double = Double.fromBits(preferences.getLong("SCORE", 0L))

    fun i(score: Double) = preferences.edit().putLong("SCORE", score.toRawBits()).apply()

    // The play time last saved, 0 if none
    fun f(): Long = preferences.getLong("PLAY_TIME", 0L)

    fun k(time: Long) = preferences.edit().putLong("PLAY_TIME", time).apply()

    companion object {
        fun d(game: Boolean) =
            gw3(appContext.getSharedPreferences(if (game) "game" else "settings", Context.MODE_PRIVATE))

        fun c(key: String, default: Int, game: Boolean): Int = d(game).preferences.getInt(key, default)

        fun g(key: String, value: Any, game: Boolean) {
            val editor = d(game).preferences.edit()
            if (value is Int) editor.putInt(key, value) else editor.putString(key, value.toString())
            editor.apply()
        }
    }
}

/** The board store: one row a slot. */
class ep3 private constructor(private val owner: Context) : SQLiteOpenHelper(owner, "board.db", null, 1) {
    val a = Dao()

    inner class Dao {
        fun e(row: o10) {
            val values = ContentValues()
            values.put("slot", row.a)
            values.put("state", row.b)
            values.put("level", row.c)
            writableDatabase.insertWithOnConflict("board", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    override fun onCreate(db: SQLiteDatabase) =
        db.execSQL("CREATE TABLE board (slot INTEGER PRIMARY KEY, state INTEGER NOT NULL, level INTEGER NOT NULL)")

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun a(): List<ch0> =
        readableDatabase.rawQuery("SELECT slot, state, level FROM board ORDER BY slot", null).use { cursor ->
            val rows = ArrayList<ch0>()
            while (cursor.moveToNext()) rows.add(ch0(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2)))
            rows
        }

    // Writes a tile's state and level by its slot
    fun b(tile: nh0) {
        val values = ContentValues()
        values.put("state", tile.b)
        values.put("level", tile.c)
        writableDatabase.update("board", values, "slot = ?", arrayOf(tile.a.toString()))
    }

    // Empties the board
    fun c() {
        writableDatabase.delete("board", null, null)
    }

    companion object {
        private var store: ep3? = null

        fun d(): ep3 = store?.takeIf { it.owner === appContext } ?: ep3(appContext).also { store = it }
    }
}

object zq1 {
    fun p1(message: h76) = Toast.makeText(appContext, message.a, Toast.LENGTH_SHORT).show()
}

object a76 {
    val u: Lazy<Any?> = lazy { h76("No empty slot") }

    val f: Lazy<Any?> = lazy { h76("Reward placed") }
}

object r71 {
    fun j0(): h76 = h76("Not enough coins")
}

object fr6 {
    // AES (ECB, PKCS5 padding) of text under key, in Base64
    fun p(text: String, key: String): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"))
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.toByteArray()))
    }
}

object gw6 {
    // True while bonus options are possible
    val i: Lazy<Any?> = lazy { MutableStateFlow<Any?>(false) }
}

object pu3 {
    object a {
        // The pending level report, sent by the sync job
        var a: String? = null
    }
}

/** The signed-in account. */
object ow6 {
    var d: String = ""

    fun c() = gw3.g("ACCOUNT_ID", d, false)
}

object vk6 {
    private val bus = MutableSharedFlow<Any>(extraBufferCapacity = 16)

    // The app's event bus
    fun a(): MutableSharedFlow<Any> = bus

    // The server's settings
    fun b(): ServerSettings = GameServer.settings()
}

// Posts an event on the bus
fun MutableSharedFlow<Any>.a(event: Any) {
    tryEmit(event)
}

/** The project's base view model. */
open class v20 : ViewModel() {
    fun d(): GameServer = GameServer

    companion object {
        // Runs request in viewModel's scope, then onSuccess with its result or onError, then onDone.
        // loading and mask are unused.
        fun <T> b(
            viewModel: v20,
            request: suspend () -> T,
            context: CoroutineContext?,
            onSuccess: (T) -> Unit,
            onError: (Throwable) -> Unit,
            onDone: () -> Unit,
            loading: Boolean,
            mask: Int
        ): Job = viewModel.viewModelScope.launch(context ?: EmptyCoroutineContext) {
            runCatching { request() }.fold(onSuccess, onError)
            onDone()
        }
    }
}
