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
object Rules {
    // The nine 2x2 blocks, ordered so that with 5, 4, 3, 2, 1, 0 slots locked exactly the first
    // 5, 6, 6, 7, 8, 9 are fully unlocked
    val blocks: Lazy<Any?> = lazy {
        listOf(
            listOf(0, 1, 4, 5), listOf(1, 2, 5, 6), listOf(2, 3, 6, 7),
            listOf(6, 7, 10, 11), listOf(5, 6, 9, 10), listOf(4, 5, 8, 9),
            listOf(10, 11, 14, 15), listOf(9, 10, 13, 14), listOf(8, 9, 12, 13)
        )
    }

    // One pattern a bonus id: pattern i is four tiles of level 5 * (i + 1)
    val patterns: Lazy<Any?> = lazy { List(8) { index -> List(4) { 5 * (index + 1) } } }

    fun bonusId(index: Int): Int = 100001 + index

    // Income per second of a tile
    fun income(level: Int): Double = 5 * 2.0.pow(level - 1)

    // Price of a tile after buyCount buys at its level
    fun price(buyCount: Int, level: Int): Double = 100 * 2.0.pow(level - 1) * 1.1.pow(buyCount)
}

object ShortNumber {
    // A whole number below 1000, then K, M, B, T with up to two decimals, past that 1.23E18
    fun format(value: Double): String {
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

/** The guarded number behind score and incomes: the value, and half a random key plus the value. */
class GuardedNumber(value: Double) {
    val key: Lazy<Any?> = lazy { Random.nextInt(1, Int.MAX_VALUE) }

    var value: Double = clamp(value)

    var guarded: Double = (key.value as Number).toDouble() / 2 + this.value

    fun clamp(value: Double): Double = value.coerceIn(0.0, Double.MAX_VALUE)

    fun get(): Double = value
}

/** SharedPreferences: the game file (flag true) or the settings file (false). */
class Prefs private constructor(private val preferences: SharedPreferences) {
    fun score(): Double = Double.fromBits(preferences.getLong("SCORE", 0L))

    fun saveScore(score: Double) = preferences.edit().putLong("SCORE", score.toRawBits()).apply()

    // The play time last saved, 0 if none
    fun playTime(): Long = preferences.getLong("PLAY_TIME", 0L)

    fun savePlayTime(time: Long) = preferences.edit().putLong("PLAY_TIME", time).apply()

    companion object {
        fun of(game: Boolean) =
            Prefs(appContext.getSharedPreferences(if (game) "game" else "settings", Context.MODE_PRIVATE))

        fun getInt(key: String, default: Int, game: Boolean): Int = of(game).preferences.getInt(key, default)

        fun put(key: String, value: Any, game: Boolean) {
            val editor = of(game).preferences.edit()
            if (value is Int) editor.putInt(key, value) else editor.putString(key, value.toString())
            editor.apply()
        }
    }
}

/** The board store: one row a slot. */
class BoardStore private constructor(private val owner: Context) : SQLiteOpenHelper(owner, "board.db", null, 1) {
    val dao = Dao()

    inner class Dao {
        fun insert(row: SlotEntity) {
            val values = ContentValues()
            values.put("slot", row.slot)
            values.put("state", row.state)
            values.put("level", row.level)
            writableDatabase.insertWithOnConflict("board", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    override fun onCreate(db: SQLiteDatabase) =
        db.execSQL("CREATE TABLE board (slot INTEGER PRIMARY KEY, state INTEGER NOT NULL, level INTEGER NOT NULL)")

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun rows(): List<SlotRow> =
        readableDatabase.rawQuery("SELECT slot, state, level FROM board ORDER BY slot", null).use { cursor ->
            val rows = ArrayList<SlotRow>()
            while (cursor.moveToNext()) rows.add(SlotRow(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2)))
            rows
        }

    // Writes a tile's state and level by its slot
    fun save(tile: Tile) {
        val values = ContentValues()
        values.put("state", tile.state)
        values.put("level", tile.level)
        writableDatabase.update("board", values, "slot = ?", arrayOf(tile.slot.toString()))
    }

    // Empties the board
    fun clear() {
        writableDatabase.delete("board", null, null)
    }

    companion object {
        private var store: BoardStore? = null

        fun get(): BoardStore = store?.takeIf { it.owner === appContext } ?: BoardStore(appContext).also { store = it }
    }
}

object Toasts {
    fun show(message: Message) = Toast.makeText(appContext, message.text, Toast.LENGTH_SHORT).show()
}

object Messages {
    val noEmptySlot: Lazy<Any?> = lazy { Message("No empty slot") }

    val rewardPlaced: Lazy<Any?> = lazy { Message("Reward placed") }

    fun notEnoughCoins(): Message = Message("Not enough coins")
}

object ReportCipher {
    // AES (ECB, PKCS5 padding) of text under key, in Base64
    fun encrypt(text: String, key: String): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"))
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.toByteArray()))
    }
}

object BonusState {
    // True while bonus options are possible
    val possible: Lazy<Any?> = lazy { MutableStateFlow<Any?>(false) }
}

object LevelReport {
    // The pending level report, sent by the sync job
    var pending: String? = null
}

/** The signed-in account. */
object Account {
    var id: String = ""

    fun save() = Prefs.put("ACCOUNT_ID", id, false)
}

object AppEvents {
    private val events = MutableSharedFlow<Any>(extraBufferCapacity = 16)

    // The app's event bus
    fun bus(): MutableSharedFlow<Any> = events

    // The server's settings
    fun serverSettings(): ServerSettings = GameServer.settings()
}

// Posts an event on the bus
fun MutableSharedFlow<Any>.post(event: Any) {
    tryEmit(event)
}

/** The project's base view model. */
open class BaseViewModel : ViewModel() {
    fun server(): GameServer = GameServer

    companion object {
        // Runs request in viewModel's scope, then onSuccess with its result or onError, then onDone.
        // loading is unused.
        fun <T> request(
            viewModel: BaseViewModel,
            request: suspend () -> T,
            context: CoroutineContext?,
            onSuccess: (T) -> Unit,
            onError: (Throwable) -> Unit,
            onDone: () -> Unit,
            loading: Boolean
        ): Job = viewModel.viewModelScope.launch(context ?: EmptyCoroutineContext) {
            runCatching { request() }.fold(onSuccess, onError)
            onDone()
        }
    }
}
