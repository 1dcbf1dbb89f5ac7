/*
 * Supplies the starting values and the update lambdas for the game view model's state. Each
 * initializer in InitialStates is a factory that builds a fresh Compose state or MutableStateFlow
 * when it is called. The with-functions return lambdas for MutableStateFlow.update: each casts the
 * current value to its state class and copies it with the given fields changed. Everything is
 * typed Any?, so callers cast the results back.
 */
package androidx.core

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Wraps the value in a new MutableStateFlow on each call, so two calls never share a flow.
 */
private fun stateFlow(value: Any?): () -> Any? = { MutableStateFlow(value) }

/** The initializers of GameViewModel's lazy states. */
object InitialStates {
    val tiles = { mutableStateListOf<Tile>() }
    val items = { mutableMapOf<Int, Item>() }
    val tutorial = stateFlow(TutorialState(false, 1))
    val buyLevel = stateFlow(BuyState(1, "", 0.0))
    val mergeSelection = stateFlow(MergeSelection(null, null))
    val message = stateFlow(MessageState(false, null))
    /**
     * -1 means no tile is selected; the tests read -1 again after a drop or a cancel clears the
     * selection.
     */
    val selectedIndex = { mutableIntStateOf(-1) }
    val boardSize = stateFlow(Offset.Zero)
    val boardOffset = stateFlow(Offset.Zero)
    val targetOffset = stateFlow(Offset.Zero)
    val offset = stateFlow(Offset.Zero)
    val levelCosts = { mutableStateMapOf<Int, Double>() }
    val buyCounts = { mutableStateMapOf<Int, Int>() }
    val bonusOptions = stateFlow(emptyList<BonusOption>())
    val dailyMerges = stateFlow(0)
    val rewardSeconds = stateFlow(0)
    val step = stateFlow(0)
    val timer = stateFlow(0)
    val coins = stateFlow(0)
    val sound = stateFlow(false)
    val dragFlag = stateFlow(false)
    val drag = stateFlow(Offset.Zero)
}

// The tutorial flag as a state
fun tutorialShowing(viewModel: GameViewModel): () -> Any? =
    { mutableStateOf((viewModel.getTutorialFlow().value as TutorialState).showing) }

// Auto-merge, which nothing turns on
fun autoMergeOff(): () -> Any? = { false }

// The update functions for MutableStateFlow.update

fun withStep(step: Int): (Any?) -> Any? = { (it as TutorialState).copy(step = step) }

/**
 * Like the other copying with-functions, this throws ClassCastException if the flow holds a
 * different state class.
 */
fun withBuyLevel(level: Int): (Any?) -> Any? = { (it as BuyState).copy(level = level) }

fun withPrice(text: String, price: Double): (Any?) -> Any? = { (it as BuyState).copy(priceText = text, price = price) }

fun withShowing(showing: Boolean): (Any?) -> Any? = { (it as TutorialState).copy(showing = showing) }

fun withGameOver(gameOver: Boolean): (Any?) -> Any? = { (it as MessageState).copy(gameOver = gameOver) }

fun withText(text: String?): (Any?) -> Any? = { (it as MessageState).copy(text = text) }

/**
 * Ignores the current value and replaces the whole selection.
 */
fun withSelection(origin: Tile, target: Tile): (Any?) -> Any? = { MergeSelection(origin, target) }

// True when both are tiles of one level
fun sameLevelTiles(origin: Tile, target: Tile): () -> Boolean =
    { origin.state == 2 && target.state == 2 && origin.level == target.level }

fun bySlot(): Comparator<SlotAt> = compareBy { it.slot }
