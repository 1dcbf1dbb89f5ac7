package androidx.core

import androidx.compose.ui.geometry.Offset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Dates {
    // The day of an epoch-millisecond time, as the DAILY_MERGE_NUM key ends
    fun day(time: Long): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(time))
}

/**
 * A tile: its slot, state (-1 locked, 1 empty, 0 a new box, 2 a tile, 3 a bonus tile), level or bonus id,
 * the slot it was swapped from (else its own slot) and offset.
 */
data class Tile(val slot: Int, val state: Int, val level: Int, val fromSlot: Int, val offset: Offset)

/** A stored board row. */
interface StoredSlot {
    val level: Int

    val slot: Int

    val state: Int
}

/** The row that resetGame inserts. */
data class SlotEntity(val slot: Int, val state: Int, val level: Int)

/** The row that is read back. */
data class SlotRow(override val slot: Int, override val state: Int, override val level: Int) : StoredSlot

data class MergeSelection(val origin: Tile?, val target: Tile?)

/** A new best level and how many slots it unlocked. */
data class BestLevel(val level: Int, val unlockedSlots: Int?)

data class TutorialState(val showing: Boolean, val step: Int)

/** The tile level on sale and its price. */
data class BuyState(val level: Int, val priceText: String, val price: Double)

/** A bonus option: the block, the pattern it holds, and the block again. */
data class BonusOption(val shape: Int, val pattern: Int, val block: Int)

/** A slot at a list index. */
data class SlotAt(val slot: Int, val index: Int)

/** An offline reward: millis away, income for them. */
data class OfflineReward(val millis: Long, val income: Double)

data class Item(val value: Long)

data class Message(val text: String)

/** What messageState holds: the game-over flag and a message text. */
data class MessageState(val gameOver: Boolean, val text: String?)

sealed class GameEvent

object Load : GameEvent()

object CancelDrag : GameEvent()

object SyncClock : GameEvent()

object ClearText : GameEvent()

object DismissGameOver : GameEvent()

object ConfirmMerge : GameEvent()

object Buy : GameEvent()

object RefreshPrice : GameEvent()

class Drop(val delta: Offset) : GameEvent()

class UseItem(
    val level: Int,
    val itemType: Int,
    val reroll: Boolean,
    val showHint: Boolean,
    val onDone: (() -> Unit)?
) : GameEvent()

class OpenBox(val box: StoredSlot) : GameEvent()

class PickBonus(val option: BonusOption) : GameEvent()

class TutorialStep(val step: Int) : GameEvent()

class ClaimReward(val amount: Double, val factor: Int) : GameEvent()

class ShowTutorial(val showing: Boolean) : GameEvent()

class GrantIdleMinutes(val minutes: Int) : GameEvent()

class ResetFromSlot(val slot: Int) : GameEvent()

class SetItem(val key: Int, val value: Long) : GameEvent()

// Events on the app's bus (AppEvents)

data class OfflineRewardEvent(val reward: OfflineReward?)

data class BestLevelEvent(val best: BestLevel)

data class BonusTileEvent(val id: Int)
