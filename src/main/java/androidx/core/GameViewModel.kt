/*
 * Runs a 4x4 merge board: tiles live in a snapshot list mirrored slot by slot in BoardStore, score
 * and income sit in GuardedNumber buffers with matching Compose state, and onEvent dispatches
 * every player action. Load reads the stored rows into the list. After a board change the handlers
 * call updateScoreStats, which recomputes merge income, progress, bonus rate and spawn options,
 * and then updateMultiplier derives idle income. Most tile edits remove the tile at a list
 * position, insert a copy there and save the same copy to BoardStore, so list and store stay in
 * step. Background work runs in viewModelScope, and each job getter relaunches its job only when
 * the stored one is missing or completed.
 */
package androidx.core

import android.os.SystemClock
import androidx.compose.runtime.IntState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.viewModelScope
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Tiles keep the slot index, a state and a level or id. handleItemUse fills only state 1 slots.
 * updateScoreStats sums merge income over state 2. getSpecialTileIds reads the level from state 3
 * tiles.
 */
class GameViewModel : BaseViewModel() {
    @JvmField
    var pendingJob: Job? = null

    /**
     * Held by getIdleRewardJob, which launches grantIdleIncome into it when it is null or
     * completed.
     */
    @JvmField
    var idleRewardJob: Job? = null

    /**
     * Held by getTimerJob, which launches idleIncomeTicks into it.
     */
    @JvmField
    var timerJob: Job? = null

    /**
     * Held by getRewardJob, which launches doubleIncome into it.
     */
    @JvmField
    var rewardJob: Job? = null

    /**
     * Held by getSyncJob, which launches sendLevelReport into it.
     */
    @JvmField
    var syncJob: Job? = null

    /**
     * Held by getPurchaseJob, which launches fillPrices into it.
     */
    @JvmField
    var purchaseJob: Job? = null

    /**
     * Read and replaced by getCheckJob. The checkJob() method has the same name but launches
     * ensureJobs and does not touch this field.
     */
    @JvmField
    var checkJob: Job? = null

    /**
     * Starts from the score saved in Prefs.of(true). setScore writes value and guarded together,
     * and addScore and purchases read it through get().
     */
    @JvmField
    val scoreBuffer = GuardedNumber(Prefs.of(true).score())

    /**
     * Written only by updateMultiplier. The offline reward multiplies it by seconds and
     * GrantIdleMinutes by minutes * 60, so both callers treat it as a per-second amount.
     */
    @JvmField
    val idleIncome = GuardedNumber(0.0)

    /**
     * Holds the sum of Rules.income over state 2 tiles and is rewritten on every updateScoreStats
     * call before it feeds updateMultiplier.
     */
    @JvmField
    val mergeIncome = GuardedNumber(0.0)

    /**
     * Created on first access. getTiles casts it to SnapshotStateList<Tile>, so the initializer
     * must produce that type.
     */
    @JvmField
    val tilesState: Lazy<Any?> = lazy(InitialStates.tiles)

    /**
     * SetItem stores Item entries here by key through getItemsMap.
     */
    @JvmField
    val itemsMap: Lazy<Any?> = lazy(InitialStates.items)

    @JvmField
    val levelCosts: Lazy<Any?> = lazy(InitialStates.levelCosts)

    @JvmField
    val buyCounts: Lazy<Any?> = lazy(InitialStates.buyCounts)

    /**
     * Used as a MutableStateFlow. Sales and ClearText update its text, and checkGameOver,
     * DismissGameOver and sales update its game-over flag.
     */
    @JvmField
    val messageState: Lazy<Any?> = lazy(InitialStates.message)

    /**
     * Starts at the buffered score. setScore writes the unclamped value here, and handleItemUse
     * compares purchase prices against it.
     */
    @JvmField
    val scoreState: MutableState<Any?> = mutableStateOf(scoreBuffer.get(), structuralEqualityPolicy())

    /**
     * Receives the total income after the combo and bonus multipliers, unclamped.
     */
    @JvmField
    val incomeState: MutableState<Any?> = mutableStateOf(0.0, structuralEqualityPolicy())

    /**
     * Loaded from GAME_HIGHEST_LEVEL with a default of 1. setHighestLevel writes both this state
     * and that key.
     */
    @JvmField
    val highestLevel: MutableIntState = mutableIntStateOf(Prefs.getInt("GAME_HIGHEST_LEVEL", 1, true))

    /**
     * Percentage between 0 and 100 written by updateScoreStats.
     */
    @JvmField
    val progressState: MutableFloatState = mutableFloatStateOf(0.0F)

    /**
     * Equals 1 plus the bonuses of special tiles, rounded to two decimals. It changes only when
     * highestLevel is at least 10.
     */
    @JvmField
    val bonusRate: MutableFloatState = mutableFloatStateOf(1.0F)

    /**
     * Starts at 1. In the code here it is only read, by updateMultiplier.
     */
    @JvmField
    val comboMultiplier: MutableFloatState = mutableFloatStateOf(1.0F)

    @JvmField
    val bonusOptionsState: Lazy<Any?> = lazy(InitialStates.bonusOptions)

    /**
     * Holds the MergeSelection that Drop sets when two tiles can merge. ConfirmMerge applies it
     * and then resets both ends to null.
     */
    @JvmField
    val mergeSelectionState: Lazy<Any?> = lazy(InitialStates.mergeSelection)

    /**
     * Holds the TutorialState whose step and showing fields gate item use and tutorial advances.
     */
    @JvmField
    val tutorialFlow: Lazy<Any?> = lazy(InitialStates.tutorial)

    /**
     * Holds the BuyState with the level offered for purchase and its price text and value.
     */
    @JvmField
    val buyState: Lazy<Any?> = lazy(InitialStates.buyLevel)

    /**
     * Read as the dragged tile's list position. Only values 0..15 start a drop, and resetSelection
     * stores -1.
     */
    @JvmField
    val selectedIndex: Lazy<Any?> = lazy(InitialStates.selectedIndex)

    /**
     * Read as the board's top-left offset. Drop adds it to tile offsets to get screen positions.
     */
    @JvmField
    val offsetState: Lazy<Any?> = lazy(InitialStates.offset)

    /**
     * Read as the center of the sell area. Drop tests the dragged tile's center against a square
     * 40 units each way around it.
     */
    @JvmField
    val targetOffset: Lazy<Any?> = lazy(InitialStates.targetOffset)

    @JvmField
    val boardOffsetState: Lazy<Any?> = lazy(InitialStates.boardOffset)

    /**
     * Holds an Offset used as the size of one cell, not of the whole board: getTileOffset
     * multiplies it by column and row.
     */
    @JvmField
    val boardSizeState: Lazy<Any?> = lazy(InitialStates.boardSize)

    @JvmField
    val stepState: Lazy<Any?> = lazy(InitialStates.step)

    @JvmField
    val tutorialState: Lazy<Any?> = lazy(tutorialShowing(this))

    @JvmField
    val dailyState: Lazy<Any?> = lazy(InitialStates.dailyMerges)

    @JvmField
    val timerState: Lazy<Any?> = lazy(InitialStates.timer)

    @JvmField
    val coinsState: Lazy<Any?> = lazy(InitialStates.coins)

    @JvmField
    val rewardState: Lazy<Any?> = lazy(InitialStates.rewardSeconds)

    @JvmField
    val soundState: Lazy<Any?> = lazy(InitialStates.sound)

    @JvmField
    val dragFlagState: Lazy<Any?> = lazy(InitialStates.dragFlag)

    @JvmField
    val dragState: Lazy<Any?> = lazy(InitialStates.drag)

    /**
     * Read as a Boolean in ConfirmMerge. When true, reaching a new highest level also calls
     * reloadData.
     */
    @JvmField
    val autoMergeState: Lazy<Any?> = lazy(autoMergeOff())

    /**
     * -1 means no base time is known, and getPlayTime then returns -1.
     */
    @JvmField
    var playTime: Long = -1L

    /**
     * Taken from elapsedRealtime when the view model is created. getPlayTime adds the time elapsed
     * since then to playTime.
     */
    @JvmField
    var startTime: Long = SystemClock.elapsedRealtime()

    /**
     * While false, addScore ignores every amount. handleItemUse clears it during a purchase.
     */
    @JvmField
    var scoringEnabled = true

    @JvmField
    var initialized = true

    companion object {
        /**
         * Wipes the board back to the starting layout, reloads it from the store, restores the
         * server-recorded level, sets the score to 25000 and recomputes everything derived from
         * the board.
         */
        @JvmStatic
        fun resetGame(viewModel: GameViewModel) {
            // clearBoard runs as a launched coroutine, and the synchronous steps below go on
            // without waiting for it.
            viewModel.viewModelScope.launch(block = clearBoard(viewModel))
            viewModel.getTiles().clear()
            val store = BoardStore.get()
            // Slots 0 to 3 start as state 1, open for placement. The other twelve start as -1,
            // locked until ConfirmMerge unlocks them at certain levels.
            val starterSlots = listOf(0, 1, 2, 3)
            // Sixteen slots cover the 4x4 board, and each is inserted with level -1.
            for (index in 0 until 16) {
                val state = if (starterSlots.contains(index)) 1 else -1
                val slot = SlotEntity(index, state, -1)
                store.dao.insert(slot)
            }
            // The rows are read back from the store so the list matches what was saved. Each Tile
            // starts with fromSlot equal to its own slot.
            val savedTiles = store.rows()
            val newTiles =
                savedTiles.map { Tile(it.slot, it.state, it.level, it.slot, viewModel.getTileOffset(it.slot)) }
            viewModel.getTiles().addAll(newTiles)
            // Stores the current account id under SYNC_GAME_UID before Account.save.
            Prefs.put("SYNC_GAME_UID", Account.id, true)
            Account.save()
            // Restores the highest level from GAME_SERVER_HIGHEST_LEVEL. This also rerolls the buy
            // level and writes GAME_HIGHEST_LEVEL.
            viewModel.setHighestLevel(Prefs.getInt("GAME_SERVER_HIGHEST_LEVEL", 1, true))
            // useWorker is true, so the new score is also persisted through Prefs.
            viewModel.setScore(25000.0, true)
            viewModel.setTutorialStep(Prefs.getInt("TUTORIAL_STEP", 1, false))
            // Called again with the same level setHighestLevel already used, so the offered buy
            // level is rolled a second time.
            viewModel.updateBuyLevel(viewModel.highestLevel.intValue)
            // Recomputes income, progress and bonuses for the fresh board before the game-over
            // flag is cleared.
            viewModel.updateScoreStats()
            viewModel.viewModelScope.launch(block = clearGameOver(viewModel))
        }

        /**
         * Turns one random open slot into a state 0 tile of the given level, saves it, and then
         * runs the optional haptic effect and callback.
         */
        @JvmStatic
        fun placeTileAtRandomSlot(
            emptyIndices: ArrayList<Int>,
            viewModel: GameViewModel,
            launchEffect: Boolean,
            onDone: (() -> Unit)?,
            level: Int
        ) {
            // One entry of emptyIndices is used directly as a list position. This relies on every
            // tile's slot matching its position in the list, as resetGame builds them. Callers pass a
            // non-empty list, and handleItemUse checks that first.
            val index = emptyIndices.random()
            val tiles = viewModel.getTiles()
            val tile = tiles[index]
            if (index != -1) {
                tiles.removeAt(index)
                // The new tile gets state 0, the level passed in and fromSlot set to its own slot.
                // checkGameOver treats state 0 like state 1, so a placed tile keeps the game
                // going.
                tiles.add(index, tile.copy(state = 0, level = level, fromSlot = tile.slot))
                // The same copy goes to BoardStore so the stored row matches the list entry.
                BoardStore.get().save(tile.copy(state = 0, level = level, fromSlot = tile.slot))
            }
            if (launchEffect) {
                viewModel.viewModelScope.launch(block = hapticTick())
            }
            // onDone runs synchronously after the tile is in place, whether or not the effect was
            // launched.
            if (onDone != null) {
                onDone.invoke()
            }
        }
    }

    /**
     * Example: playTime 1000, startTime 5000 and elapsedRealtime 8000 give 8000 - 5000 + 1000 =
     * 4000. With playTime -1 the result stays -1.
     */
    fun getPlayTime(): Long {
        val base = playTime
        var result = -1L
        if (base != -1L) {
            result = SystemClock.elapsedRealtime() - startTime + base
        }
        return result
    }

    /**
     * The levels of state 3 tiles are the bonus ids stored by PickBonus, so two special tiles with
     * id 100002 return [100002, 100002].
     */
    fun getSpecialTileIds(): ArrayList<Int> {
        val specialTiles = getTiles().filter { it.state == 3 }
        val ids = ArrayList<Int>(specialTiles.size)
        for (tile in specialTiles) {
            ids.add(tile.level)
        }
        return ids
    }

    fun getTimerJob(): Job {
        val job = timerJob
        // The stored job is reused unless none exists or it has completed. In that case the old job
        // is cancelled and a new one is launched. The other job getters follow the same
        // rule.
        if (job == null || job.isCompleted) {
            timerJob?.cancel(null)
            timerJob = viewModelScope.launch(block = idleIncomeTicks(this))
        }
        return timerJob!!
    }

    /**
     * Same reuse rule as getTimerJob, launching doubleIncome.
     */
    fun getRewardJob(): Job {
        val job = rewardJob
        if (job == null || job.isCompleted) {
            rewardJob?.cancel(null)
            rewardJob = viewModelScope.launch(block = doubleIncome(this))
        }
        return rewardJob!!
    }

    /**
     * Unchecked cast. Every caller mutates the returned list directly, and the UI observes the
     * snapshot changes.
     */
    fun getTiles(): SnapshotStateList<Tile> = tilesState.value as SnapshotStateList<Tile>

    fun getItemsMap(): MutableMap<Int, Item> = itemsMap.value as MutableMap<Int, Item>

    fun getTutorialFlow(): MutableStateFlow<Any?> = tutorialFlow.value as MutableStateFlow<Any?>

    fun getBuyState(): MutableStateFlow<Any?> = buyState.value as MutableStateFlow<Any?>

    fun getMergeSelectionState(): MutableStateFlow<Any?> = mergeSelectionState.value as MutableStateFlow<Any?>

    /**
     * The order is state first, then a buy-level reroll based on the new level, then the write to
     * GAME_HIGHEST_LEVEL.
     */
    fun setHighestLevel(level: Int) {
        highestLevel.intValue = level
        updateBuyLevel(level)
        Prefs.put("GAME_HIGHEST_LEVEL", level, true)
    }

    // Advances the tutorial by one step when the current step is one of the given ones
    fun advanceTutorial(vararg steps: Int) {
        // Example: at step 2, advanceTutorial(2, 4) moves to step 3. At step 3 it does nothing.
        if (steps.contains((getTutorialFlow().value as TutorialState).step)) {
            setTutorialStep((getTutorialFlow().value as TutorialState).step + 1)
        }
    }

    fun postDelayed(delayMillis: Long) {
        // saveProgress runs on Dispatchers.IO with the given delay and this view model.
        viewModelScope.launch(Dispatchers.IO, block = saveProgress(delayMillis, this))
    }

    fun setScore(value: Double, useWorker: Boolean) {
        // The clamped value is what the buffer keeps and what get() later returns.
        val clamped = scoreBuffer.clamp(value)
        scoreBuffer.value = clamped
        // guarded is recomputed from key on every write so it always pairs with the current value.
        scoreBuffer.guarded = (scoreBuffer.key.value as Number).toDouble() / 2 + clamped
        // scoreState gets the raw value, while the buffer keeps the clamped one. Only useWorker
        // persists the buffer value through Prefs.
        scoreState.value = value
        if (useWorker) {
            Prefs.of(true).saveScore(scoreBuffer.get())
        }
    }

    fun setTutorialStep(step: Int) {
        // Updates the flow first and then persists the step in the non-true Prefs store, where
        // resetGame and Load read it back.
        getTutorialFlow().update(withStep(step))
        Prefs.put("TUTORIAL_STEP", step, false)
    }

    fun reloadData() {
        // reloadTiles runs as a launched coroutine, so the tiles change after this returns.
        viewModelScope.launch(block = reloadTiles(this))
    }

    /**
     * Recomputes everything derived from the board: merge income, progress toward the next level,
     * bonus rate and bonus spawn options. Callers run it after any tile change.
     */
    fun updateScoreStats() {
        // Only state 2 tiles earn merge income. Tiles in states 0 and 3 are left out of this sum.
        val mergedTiles = getTiles().filter { it.state == 2 }
        var incomeIncrement = 0.0
        for (tile in mergedTiles) {
            incomeIncrement += Rules.income(tile.level)
        }
        val clampedIncome = mergeIncome.clamp(incomeIncrement)
        mergeIncome.value = clampedIncome
        mergeIncome.guarded = (mergeIncome.key.value as Number).toDouble() / 2 + clampedIncome

        val highest = highestLevel.intValue
        // The threshold is the score of one tile at the highest level, 2^(h-1) * h with the
        // exponent capped at 499. Example: highest 5 gives 16 * 5 = 80.
        val progressThreshold = Math.pow(2.0, ((if (highest <= 500) highest else 500) - 1).toDouble()) * highest
        var hasReachedGoalLevel = false
        var accumulatedScore = 0.0
        for (tile in getTiles()) {
            val level = tile.level
            if (level in 1..500 && tile.state > 1) {
                if (level == highestLevel.intValue) {
                    hasReachedGoalLevel = true
                }
                // A tile of level L adds 2^(L-1) * L. Only tiles with state above 1 and level in
                // 1..500 count.
                accumulatedScore += Math.pow(2.0, (if (level < 1) 1 else level - 1).toDouble()) * level
            }
        }

        // Progress is the excess over the threshold as a percentage, and only when some counted
        // tile is at the highest level. Example: with highest 5, tiles of level 5 and 4 sum to 80
        // + 32 = 112, giving (112 - 80) / 80 * 100 = 40.
        val progressPercent = (if (hasReachedGoalLevel) {
            (accumulatedScore - progressThreshold) / progressThreshold * 100.0
        } else {
            0.0
        }).toFloat()
        // Negative results become 0 before coerceAtMost bounds the value with 100.
        val progress = (if (progressPercent < 0.0F) 0.0F else progressPercent).coerceAtMost(100.0F)
        progressState.floatValue = progress
        // Runs once with the old bonusRate. If highest is 10 or more it runs again after bonusRate
        // changes.
        updateMultiplier(mergeIncome.get())

        // Special tiles only add a bonus once the highest level reaches 10.
        if (highestLevel.intValue >= 10) {
            val specialIds = getSpecialTileIds()
            val bonuses = ArrayList<Float>(specialIds.size)
            for (id in specialIds) {
                // Each listed id adds a fixed bonus from 0.12 to 0.24, and any other id adds 0.1.
                val bonus = when (id) {
                    100002 -> 0.12F
                    100003 -> 0.14F
                    100004 -> 0.16F
                    100005 -> 0.18F
                    100006 -> 0.2F
                    100007 -> 0.22F
                    100008 -> 0.24F
                    else -> 0.1F
                }
                bonuses.add(bonus)
            }
            var bonusSum = 0.0
            for (bonus in bonuses) {
                bonusSum += bonus.toDouble()
            }
            // Example: ids 100002 and 100005 give 1 + 0.12 + 0.18 = 1.3. Widening the Float
            // bonuses to Double adds small digits that the two-decimal format then drops.
            val multiplier = bonusSum + 1
            runCatching {
                // Locale.US fixes the decimal separator to '.', so toFloat can parse the text.
                // "0.##" rounds to two decimals. A failure is dropped, and bonusRate then keeps
                // its old value.
                val formattedMultiplier =
                    DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(multiplier)
                bonusRate.floatValue = formattedMultiplier.toFloat()
            }
            // Runs again so incomeState and idleIncome use the new bonusRate.
            updateMultiplier(mergeIncome.get())
            // Uses the same id list that set bonusRate, so spawn options and bonus match the
            // board.
            updateSpawnOptions(specialIds)
        }
    }

    /**
     * Turns base income into total income by applying combo and bonus factors, then stores it in
     * incomeState and the idleIncome buffer.
     */
    fun updateMultiplier(baseIncome: Double) {
        var totalIncome = baseIncome
        // The product is applied only when a factor is above 1, so factors at or below 1 never
        // reduce income. Example: base 100, bonus 1.3 and combo 1 give 130.
        if (bonusRate.floatValue > 1.0F || comboMultiplier.floatValue > 1.0F) {
            totalIncome *= (comboMultiplier.floatValue * bonusRate.floatValue).toDouble()
        }
        // incomeState gets the unclamped total, while idleIncome keeps the value returned by
        // idleIncome.clamp.
        incomeState.value = totalIncome
        val clamped = idleIncome.clamp(totalIncome)
        idleIncome.value = clamped
        // As in setScore, guarded is rebuilt from key and the clamped value on every write.
        idleIncome.guarded = (idleIncome.key.value as Number).toDouble() / 2 + clamped
    }

    fun updateLevelBuyPrice() {
        // Reads the level currently offered in BuyState, so updateBuyLevel must run first to
        // change it.
        val level = (getBuyState().value as BuyState).level
        // The price depends on how many times this level has been bought, counted under
        // LEVEL_BUY_COUNT plus the level.
        val price = Rules.price(Prefs.getInt("LEVEL_BUY_COUNT" + level, 0, false), level)
        val priceText = ShortNumber.format(price)
        // Stores both the short display text and the numeric price.
        getBuyState().update(withPrice(priceText, price))
    }

    fun updateBuyLevel(level: Int) {
        // This passes level-6 and level-3 to Random.nextInt and bounds the result to 1..500. Level 10
        // passes 4 and 7. For level 2 any result becomes 1.
        val nextLevel = Random.nextInt(level - 6, level - 3).coerceIn(1, 500)
        getBuyState().update(withBuyLevel(nextLevel))
        // The price is refreshed after the level changes, since it depends on the level.
        updateLevelBuyPrice()
    }

    /**
     * Adds the absolute value of amount, so a negative amount also raises the score. Zero and
     * calls made while scoringEnabled is false change nothing.
     */
    fun addScore(amount: Double) {
        if (scoringEnabled && amount != 0.0) {
            val baseValue = scoreBuffer.get()
            val newValue = Math.abs(amount) + baseValue
            // Results above Double.MAX_VALUE are capped before setScore, which keeps the score in
            // memory only.
            setScore(if (newValue > Double.MAX_VALUE) Double.MAX_VALUE else newValue, false)
        }
    }

    fun checkGameOver() {
        val currentTiles = getTiles()
        // Any tile with state 0 or 1 means play can continue. Otherwise the game is over only when
        // no level appears on two tiles. Only tiles with state 2 can merge, so only they are grouped.
        if (currentTiles.any { it.state == 0 || it.state == 1 }) {
            return
        }
        // Example: state 2 levels 3, 3 and 5 count as {3: 2, 5: 1}. Level 3 appears twice, so the
        // game is not over.
        val valueCounts = currentTiles
            .filter { it.state == 2 }
            .groupingBy { it.level }
            .eachCount()
        val mergeable = valueCounts.filter { it.value > 1 }
        if (mergeable.isEmpty()) {
            (messageState.value as MutableStateFlow<Any?>).update(withGameOver(true))
        }
    }

    /**
     * Decides whether any unlocked bonus is missing from the board and, if so, posts the shapes
     * and patterns that the current state 2 tiles already form.
     */
    fun updateSpawnOptions(ids: ArrayList<Int>) {
        val allBonusIds = listOf(100001, 100002, 100003, 100004, 100005, 100006, 100007, 100008)
        val highest = highestLevel.intValue
        // Example: highest 27 unlocks 4 bonuses, the first four ids in allBonusIds. Below 10 none
        // are unlocked.
        val unlockedCount = when {
            highest in 50..500 -> 8
            highest in 40..49 -> 7
            highest in 35..39 -> 6
            highest in 30..34 -> 5
            highest in 25..29 -> 4
            highest in 20..24 -> 3
            highest in 15..19 -> 2
            highest in 10..14 -> 1
            else -> 0
        }
        // Ids already on the board as special tiles are removed, so only bonuses the player lacks
        // can be offered.
        val missingIds: List<Int> = allBonusIds.take(unlockedCount) - ids.toSet()
        if (missingIds.isNotEmpty()) {
            (BonusState.possible.value as MutableStateFlow<Any?>).value = true
            // Counts locked slots. The more slots are unlocked, the more shape templates are
            // tried.
            val emptyCount = getTiles().filter { it.state == -1 }.size
            // More than 5 tiles with state -1 gives null. Then no options are posted, even though
            // the BonusState flag has already been set to true.
            val shapeCount: Int? = when (emptyCount) {
                0 -> 9
                1 -> 8
                2 -> 7
                3, 4 -> 6
                5 -> 5
                else -> null
            }
            if (shapeCount != null) {
                // Takes the first shapeCount templates. Each one is a list of slot numbers.
                val shapeTemplates = (Rules.blocks.value as List<List<Int>>).take(shapeCount)
                val formedOptions = ArrayList<BonusOption>()
                for ((shapeIndex, template) in shapeTemplates.withIndex()) {
                    val positions = template.iterator()
                    val levels = ArrayList<Int>()
                    val patterns = (Rules.patterns.value as List<List<Int>>).listIterator()
                    while (positions.hasNext()) {
                        val position = positions.next()
                        // Only state 2 tiles at the template's slots add a level. Empty or special
                        // positions are skipped.
                        val tile = getTiles().firstOrNull { it.slot == position && it.state == 2 }
                        if (tile != null) {
                            levels.add(tile.level)
                        }
                    }
                    while (patterns.hasNext()) {
                        val patternIndex = patterns.nextIndex()
                        // The pattern must equal the sorted levels, so only a pattern list stored
                        // in ascending order can match. Its bonus id must also still be missing.
                        if (patterns.next() == levels.sorted() && missingIds.contains(Rules.bonusId(patternIndex))) {
                            // The shape index fills both the first and third fields, and the
                            // matching pattern index fills the second.
                            formedOptions.add(BonusOption(shapeIndex, patternIndex, shapeIndex))
                        }
                    }
                }
                viewModelScope.launch(block = postBonusOptions(this, formedOptions))
            }
            // When options were possible, the code returns here, whether or not any option was
            // posted.
            return
        }
        (BonusState.possible.value as MutableStateFlow<Any?>).value = false
        viewModelScope.launch(block = postBonusOptions(this, emptyList()))
    }

    /**
     * Single entry point for UI actions. Each branch edits tiles or state and then recomputes what
     * depends on them.
     */
    fun onEvent(event: GameEvent) {
        when (event) {
            is Load -> {
                // Stored rows are appended without clearing the list first, so Load expects an
                // empty tile list.
                val savedTiles = BoardStore.get().rows()
                val newTiles = savedTiles.map { Tile(it.slot, it.state, it.level, it.slot, getTileOffset(it.slot)) }
                getTiles().addAll(newTiles)
                updateScoreStats()
                setTutorialStep(Prefs.getInt("TUTORIAL_STEP", 1, false))
                updateBuyLevel(highestLevel.intValue)
                // Launches ensureJobs and runs the game-over check on the freshly loaded board.
                checkJob()
                // Offline income for the time since the last saved timestamp
                if (AppEvents.serverSettings().offlineIncome > 0 && getPlayTime() > 0L) {
                    val lastSaved = Prefs.of(true).playTime()
                    if (lastSaved != 0L) {
                        val diff = getPlayTime() - lastSaved
                        // Example: an 10-minute gap is 600000 ms, above the 5-minute minimum. At
                        // an idle rate of 2 per second that is 600 s * 2 = 1200, and with
                        // OFFLINE_LEVEL 2 the reward is 1200 * 1.1 = 1320. Gaps above 2 hours are
                        // capped at 7200000 ms.
                        if (diff > 300000L) {
                            val cappedMillis = diff.coerceAtMost(7200000L)
                            val seconds = (cappedMillis / 1000L).toDouble()
                            val baseIncome = idleIncome.get() * seconds
                            val savedLevel = Prefs.getInt("OFFLINE_LEVEL", 0, true)
                            val newIncome = (savedLevel * 0.05 + 1.0) * baseIncome
                            // A zero or negative income posts an event with a null reward.
                            val offlineReward = if (cappedMillis > 0L && newIncome > 0.0) {
                                OfflineReward(cappedMillis, newIncome)
                            } else {
                                null
                            }
                            AppEvents.bus().post(OfflineRewardEvent(offlineReward))
                        }
                    }
                    // The current play time is saved whenever the outer check passes, even when no
                    // reward was posted, so the next Load measures from here.
                    Prefs.of(true).savePlayTime(getPlayTime())
                }
            }

            is CancelDrag -> {
                resetSelection()
            }

            is Drop -> {
                // A valid selection is a list position from 0 to 15. Anything else only clears the
                // selection.
                val selected = getSelectedIndex().intValue
                if (selected in 0..15) {
                    val origin = getTiles()[selected]
                    // Board offset plus the origin cell's offset plus the drag delta gives the
                    // dragged tile's new top-left corner.
                    val dropPosition =
                        ((offsetState.value as MutableStateFlow<Any?>).value as Offset) + getTileOffset(origin.slot) +
                            event.delta
                    val cellSize = getBoardSizeState().value as Offset
                    val halfWidth = cellSize.x / 2.0F
                    val halfHeight = cellSize.y / 2.0F
                    // Adds half a cell to move the point to the dragged tile's center.
                    val dropCenter = dropPosition + Offset(halfWidth, halfHeight)

                    // Ray-casting test: find the tile whose cell contains the dragged tile's center
                    var hitIndex = -1
                    for (candidate in getTiles()) {
                        val topLeft = candidate.offset + ((offsetState.value as MutableStateFlow<Any?>).value as Offset)
                        // The four corners go around the cell rectangle, starting at its top-left
                        // offset and spanning one cell size.
                        val corners = listOf(
                            Offset(topLeft.x, topLeft.y),
                            Offset(
                                (getBoardSizeState().value as Offset).x + topLeft.x,
                                topLeft.y
                            ),
                            Offset(
                                (getBoardSizeState().value as Offset).x + topLeft.x,
                                (getBoardSizeState().value as Offset).y + topLeft.y
                            ),
                            Offset(
                                topLeft.x,
                                (getBoardSizeState().value as Offset).y + topLeft.y
                            )
                        )
                        if (corners.size < 3) {
                            continue
                        }
                        val size = corners.size
                        var crossings = 0
                        for (edge in 0 until size) {
                            val startX: Float
                            val startY: Float
                            val endX: Float
                            val endY: Float
                            // The last edge closes the polygon back to the first corner.
                            if (edge == size - 1) {
                                startX = corners[edge].x
                                startY = corners[edge].y
                                endX = corners[0].x
                                endY = corners[0].y
                            } else {
                                startX = corners[edge].x
                                startY = corners[edge].y
                                endX = corners[edge + 1].x
                                endY = corners[edge + 1].y
                            }
                            val pointY = dropCenter.y
                            val pointX = dropCenter.x
                            // The test is half-open in y, so a point level with a shared corner is
                            // counted on only one of its two edges.
                            if (pointY >= startY && pointY < endY || pointY >= endY && pointY < startY) {
                                val deltaY = startY - endY
                                if (Math.abs(deltaY) > 0.0F &&
                                    startX - (startY - pointY) * (startX - endX) / deltaY < pointX
                                ) {
                                    crossings++
                                }
                            }
                        }
                        // An odd number of crossings to the left of the point means the point is
                        // inside the cell.
                        if (crossings % 2 != 0) {
                            // The hit tile's slot is used later as a list position.
                            hitIndex = candidate.slot
                            break
                        }
                    }

                    var target: Int? = hitIndex
                    // No hit or a slot outside the board sends the drop on to the sell-area check.
                    if (hitIndex < 0 || hitIndex >= 16) {
                        target = null
                    }
                    val originValue = origin.level
                    val index = origin.slot
                    if (target != null) {
                        val targetTile = getTiles()[target]
                        // sameLevelTiles is evaluated only if the merge branch actually reads it.
                        val canMerge = lazy(sameLevelTiles(origin, targetTile))
                        // Dropping a tile back on its own cell only clears the selection.
                        if (targetTile.slot == index) {
                            resetSelection()
                            return
                        }
                        val targetState = targetTile.state
                        // The target must be state 1 or higher, and the origin must be state 2 or
                        // 3. Otherwise the tiles are left unchanged.
                        if (targetState >= 1) {
                            val originState = origin.state
                            if (originState > 1) {
                                // Merging is not applied here. The pair is stored and ConfirmMerge
                                // does the merge.
                                if (canMerge.value) {
                                    getMergeSelectionState().update(withSelection(origin, targetTile))
                                    viewModelScope.launch(block = hapticTick())
                                    return
                                }
                                // Swap the two tiles
                                val tilesList = getTiles()
                                val originSlot = tilesList[index]
                                if (index != -1) {
                                    tilesList.removeAt(index)
                                    val targetValue = targetTile.level
                                    // This copy keeps the origin's existing fromSlot.
                                    tilesList.add(index, originSlot.copy(state = targetState, level = targetValue))
                                    BoardStore.get().save(originSlot.copy(state = targetState, level = targetValue))
                                }
                                val targetList = getTiles()
                                val targetIndex = targetTile.slot
                                val targetSlot = targetList[targetIndex]
                                if (targetIndex != -1) {
                                    targetList.removeAt(targetIndex)
                                    targetList.add(
                                        targetIndex,
                                        targetSlot.copy(
                                            state = originState,
                                            level = originValue,
                                            fromSlot = if (targetState > 1) index else targetIndex
                                        )
                                    )
                                    BoardStore.get().save(
                                        targetSlot.copy(
                                            state = originState,
                                            level = originValue,
                                            fromSlot = if (targetState <= 1) targetIndex else index
                                        )
                                    )
                                }
                                resetSelection()
                                // After a swap the game-over check and the bonus options are
                                // redone. Income is not recomputed, because the same tiles remain
                                // on the board.
                                checkGameOver()
                                if (highestLevel.intValue >= 10) {
                                    updateSpawnOptions(getSpecialTileIds())
                                }
                                return
                            }
                        }
                        // Targets in state 0 or -1, or an origin in state 1 or lower, end here
                        // with no change.
                        resetSelection()
                        return
                    }

                    // Dropped on the sell area: sell the tile
                    val sellCenter = ((targetOffset.value as MutableStateFlow<Any?>).value as Offset)
                    // The sell area is a square 40 units each way around sellCenter, with the
                    // edges counted as inside.
                    val radius = 40f
                    val left = sellCenter.x - radius
                    val right = sellCenter.x + radius
                    val centerX = dropCenter.x
                    val insideX = centerX.compareTo(left) >= 0 && centerX.compareTo(right) <= 0
                    val top = sellCenter.y - radius
                    val bottom = sellCenter.y + radius
                    val centerY = dropCenter.y
                    val insideY = centerY.compareTo(top) >= 0 && centerY.compareTo(bottom) <= 0
                    if (insideX && insideY) {
                        // Levels outside 1..500 earn nothing, but the slot is still reset to state 1
                        // and level -1. A sale pays 80% of Rules.income for the level.
                        if (originValue in 1..500) {
                            // Example: Rules.income of 100 for the level sells for 80, and "+"
                            // plus its short form is shown.
                            val sellValue = Rules.income(originValue) * 0.8F
                            val text = "+" + ShortNumber.format(sellValue)
                            (messageState.value as MutableStateFlow<Any?>).update(withText(text))
                            addScore(sellValue)
                        }
                        val tilesList = getTiles()
                        // The sold tile is looked up by slot rather than by position, and becomes
                        // an open empty slot.
                        val soldTile = tilesList.firstOrNull { it.slot == index }
                        if (soldTile != null) {
                            val idx = tilesList.indexOf(soldTile)
                            if (idx != -1) {
                                tilesList.removeAt(idx)
                                val soldIndex = soldTile.slot
                                tilesList.add(idx, soldTile.copy(state = 1, level = -1, fromSlot = soldIndex))
                                BoardStore.get().save(soldTile.copy(state = 1, level = -1, fromSlot = soldIndex))
                            }
                        }
                        // Income and bonuses are recomputed because a tile left the board. The
                        // game-over flag is cleared since a slot is now open.
                        updateScoreStats()
                        (messageState.value as MutableStateFlow<Any?>).update(withGameOver(false))
                        resetSelection()
                        return
                    }
                    resetSelection()
                    return
                }
                resetSelection()
            }

            is UseItem -> {
                // Forwards the event with launchEffect false, so no haptic tick is launched for
                // item use.
                handleItemUse(event.level, event.itemType, false, event.showHint, event.reroll, event.onDone)
            }

            is OpenBox -> {
                // The haptic tick is launched before the box is opened.
                viewModelScope.launch(block = hapticTick())
                val tiles = getTiles()
                val tile = tiles.firstOrNull { it.slot == event.box.slot }
                if (tile != null) {
                    val idx = tiles.indexOf(tile)
                    if (idx != -1) {
                        tiles.removeAt(idx)
                        val tileIndex = tile.slot
                        // Opening keeps the tile's level and changes its state to 2, which makes
                        // it count toward income and merges.
                        tiles.add(idx, tile.copy(state = 2, fromSlot = tileIndex))
                        BoardStore.get().save(tile.copy(state = 2, fromSlot = tileIndex))
                    }
                }
                updateScoreStats()
                checkGameOver()
                // While the tutorial is showing, opening a box advances steps 2 and 4, the steps
                // where handleItemUse refuses to place tiles.
                if ((getTutorialFlow().value as TutorialState).showing) {
                    advanceTutorial(2, 4)
                }
                return
            }

            is PickBonus -> {
                val shapes = Rules.blocks.value as List<*>
                val option = event.option
                // option.block selects the shape's slot list, and option.pattern selects the level
                // pattern it must satisfy.
                val blockSlots = (shapes[option.block] as List<*>).iterator()
                val patterns = Rules.patterns.value as List<*>
                val patternIndex = option.pattern
                val patternLevels = patterns[patternIndex] as List<*>
                val matchedTiles = ArrayList<SlotAt>()
                val matchingLevels = ArrayList<Int>()
                while (blockSlots.hasNext()) {
                    val slot = (blockSlots.next() as Number).toInt()
                    // Each shape slot is looked up by slot value. SlotAt keeps the slot with its
                    // list position for the edits below.
                    val foundIndex = getTiles().indexOfLast { it.slot == slot }
                    if (foundIndex != -1) {
                        matchedTiles.add(SlotAt(slot, foundIndex))
                        matchingLevels.add(getTiles()[foundIndex].level)
                    }
                }
                // containsAll is true for an empty list. So when no slot matched, no tile changes
                // but BonusTileEvent is still posted.
                if (patternLevels.containsAll(matchingLevels)) {
                    if (matchedTiles.size > 1) {
                        // The bySlot order decides which matched tile comes last and so becomes
                        // the special tile.
                        matchedTiles.sortWith(bySlot())
                    }
                    // All matched tiles are cleared except the last one, which becomes the special tile
                    val iterator = matchedTiles.listIterator()
                    while (iterator.hasNext()) {
                        val matched = iterator.next()
                        // Every matched tile except the last becomes an open slot with level -1.
                        if (iterator.hasNext()) {
                            val tiles = getTiles()
                            val idx = matched.index
                            val mutated = tiles[idx]
                            if (idx != -1) {
                                tiles.removeAt(idx)
                                tiles.add(idx, mutated.copy(state = 1, level = -1, fromSlot = mutated.slot))
                                BoardStore.get().save(mutated.copy(state = 1, level = -1, fromSlot = mutated.slot))
                            }
                            continue
                        }
                        // The last matched tile becomes state 3 with Rules.bonusId(patternIndex) stored as
                        // its level. getSpecialTileIds returns these levels as bonus ids, and the
                        // checks that accept only levels 1..500 leave out ids such as 100001.
                        val tiles = getTiles()
                        val idx = matched.index
                        val mutated = tiles[idx]
                        if (idx != -1) {
                            tiles.removeAt(idx)
                            tiles.add(
                                idx,
                                mutated.copy(state = 3, level = Rules.bonusId(patternIndex), fromSlot = mutated.slot)
                            )
                            BoardStore.get().save(
                                mutated.copy(state = 3, level = Rules.bonusId(patternIndex), fromSlot = mutated.slot)
                            )
                        }
                    }
                    // Posted once per pick with the bonus id, after the board edits.
                    AppEvents.bus().post(BonusTileEvent(Rules.bonusId(patternIndex)))
                }
                // Runs even when the pattern check failed, so the derived values always match the
                // board.
                updateScoreStats()
            }

            is SyncClock -> {
                // Sends the serverTime request with setClock, clearClock and checkAfterSync as
                // callbacks.
                BaseViewModel.request(
                    this, serverTime(), null, setClock(this), clearClock(this), checkAfterSync(this), false
                )
            }

            is TutorialStep -> {
                advanceTutorial(event.step)
            }

            is ClaimReward -> {
                // The posted null reward comes before the score is added. Example: amount 1320
                // with factor 2 adds 2640.
                AppEvents.bus().post(OfflineRewardEvent(null))
                val factor = event.factor.toDouble()
                addScore(event.amount * factor)
            }

            is ClearText -> {
                (messageState.value as MutableStateFlow<Any?>).update(withText(null))
            }

            is DismissGameOver -> {
                (messageState.value as MutableStateFlow<Any?>).update(withGameOver(false))
            }

            is ConfirmMerge -> {
                // Merging advances tutorial step 5 before the tiles change.
                advanceTutorial(5)
                val oldTile = (getMergeSelectionState().value as MergeSelection).origin
                if (oldTile != null) {
                    val tiles = getTiles()
                    // Tiles are matched by equality with the stored copy. If the tile changed
                    // since the drop, nothing matches and that side is left as it is.
                    val tile = tiles.firstOrNull { it == oldTile }
                    if (tile != null) {
                        val idx = tiles.indexOf(tile)
                        if (idx != -1) {
                            tiles.removeAt(idx)
                            val tileIndex = tile.slot
                            tiles.add(idx, tile.copy(state = 1, level = -1, fromSlot = tileIndex))
                            BoardStore.get().save(tile.copy(state = 1, level = -1, fromSlot = tileIndex))
                        }
                    }
                }
                val mergedInto = (getMergeSelectionState().value as MergeSelection).target
                if (mergedInto != null) {
                    val tiles = getTiles()
                    val tile = tiles.firstOrNull { it == mergedInto }
                    if (tile != null) {
                        val idx = tiles.indexOf(tile)
                        if (idx != -1) {
                            tiles.removeAt(idx)
                            // The merged tile goes up one level and is capped at 500. It keeps its
                            // state.
                            val nextLevel = tile.level + 1
                            val cappedLevel = if (nextLevel > 500) 500 else nextLevel
                            tiles.add(idx, tile.copy(level = cappedLevel, fromSlot = tile.slot))
                            BoardStore.get().save(tile.copy(level = cappedLevel, fromSlot = tile.slot))
                        }
                    }
                    // Read back by slot used as a list position, to get the updated level.
                    val mergedTile = getTiles()[mergedInto.slot]
                    // Compared with the persisted best, so only a first arrival at a level goes
                    // further.
                    if (mergedTile.level > Prefs.getInt("GAME_HIGHEST_LEVEL", 1, true)) {
                        val newLevel = mergedTile.level
                        setHighestLevel(newLevel)
                        // Board slots unlocked when a level is reached for the first time
                        val unlockedSlots: List<Int>? = when (newLevel) {
                            3 -> listOf(6, 7)
                            4 -> listOf(5)
                            5 -> listOf(4)
                            6 -> listOf(11)
                            9 -> listOf(10)
                            10 -> listOf(9)
                            11 -> listOf(8)
                            12 -> listOf(15)
                            13 -> listOf(14)
                            14 -> listOf(13)
                            15 -> listOf(12)
                            else -> null
                        }
                        if (unlockedSlots != null) {
                            for (slot in unlockedSlots) {
                                val slotTiles = getTiles()
                                // Each unlocked slot number is used as a list position and
                                // switched to state 1 with its level unchanged.
                                val slotTile = slotTiles[slot]
                                if (slot != -1) {
                                    slotTiles.removeAt(slot)
                                    slotTiles.add(slot, slotTile.copy(state = 1, fromSlot = slotTile.slot))
                                    BoardStore.get().save(slotTile.copy(state = 1, fromSlot = slotTile.slot))
                                }
                            }
                        }
                        // Only a level above the server-recorded best builds the
                        // uid#level#time#random string and posts BestLevelEvent. BestLevelEvent carries the
                        // unlocked slot count, or null when no slot was unlocked.
                        if (newLevel > Prefs.getInt("GAME_SERVER_HIGHEST_LEVEL", 1, true)) {
                            val uid = Account.id
                            val currentTimeMillis = System.currentTimeMillis()
                            // Random.nextInt(0, 9) gives a digit from 0 to 8.
                            val report = "$uid#$newLevel#$currentTimeMillis#${Random.nextInt(0, 9)}"
                            // The report is encrypted with the server's report key and kept in
                            // LevelReport.pending.
                            LevelReport.pending = ReportCipher.encrypt(report, server().reportKey())
                            AppEvents.bus().post(BestLevelEvent(BestLevel(newLevel, unlockedSlots?.size)))
                        }
                        // Runs only after a new highest level.
                        if (autoMergeState.value as Boolean) {
                            reloadData()
                        }
                    }
                }
                // Recomputes income and progress for the merged board.
                updateScoreStats()
                val now = getPlayTime()
                try {
                    // Counts merges per day under a key built from Dates.day of the play time. Any
                    // failure in the read or the write is dropped without changing the count.
                    val key = "DAILY_MERGE_NUM" + Dates.day(now)
                    val count = try {
                        Prefs.getInt(key, 0, false)
                    } catch (e: Exception) {
                        0
                    }
                    Prefs.put(key, count + 1, false)
                } catch (e: Exception) {
                }
                // The haptic tick fires only once the highest level is above 8.
                if (highestLevel.intValue > 8) {
                    viewModelScope.launch(block = hapticTick())
                }
                // Clearing the selection after the merge keeps a second ConfirmMerge from changing
                // any tiles.
                getMergeSelectionState().value = MergeSelection(null, null)
            }

            is ShowTutorial -> {
                getTutorialFlow().update(withShowing(event.showing))
            }

            is GrantIdleMinutes -> {
                // The per-second idle rate is scaled by minutes * 60 seconds. For 5 minutes that
                // is 300 seconds of income.
                addScore(idleIncome.get() * (event.minutes * 60))
            }

            is Buy -> {
                // Buying is item type 1 at the offered level, with haptics, a hint and a reroll of
                // the next level.
                handleItemUse((getBuyState().value as BuyState).level, 1, true, true, true, null)
            }

            is RefreshPrice -> {
                updateLevelBuyPrice()
            }

            is ResetFromSlot -> {
                // Only fromSlot changes. The tile is set in place instead of being removed and
                // reinserted.
                val tiles = getTiles()
                val index = event.slot
                val tile = tiles[index]
                if (index != -1) {
                    tiles[index] = tile.copy(fromSlot = tile.slot)
                    BoardStore.get().save(tile.copy(fromSlot = tile.slot))
                }
            }

            is SetItem -> {
                // Overwrites any earlier item under the same key.
                getItemsMap()[event.key] = Item(event.value)
            }
        }
    }

    /**
     * The selection state is cast to its mutable form, and -1 marks no selection.
     */
    fun resetSelection() {
        (getSelectedIndex() as MutableIntState).intValue = -1
    }

    fun checkJob() {
        // ensureJobs runs in a coroutine, and the game-over check runs at once.
        viewModelScope.launch(block = ensureJobs(this))
        checkGameOver()
    }

    /**
     * Puts a tile of the given level on a random open slot. Item type 1 is a paid purchase, 2 and
     * 3 are placements with a toast, and 4 is a silent placement. Any other type does nothing.
     */
    fun handleItemUse(
        level: Int,
        itemType: Int,
        launchEffect: Boolean,
        showHint: Boolean,
        rerollLevel: Boolean,
        onDone: (() -> Unit)?
    ) {
        // Open slots are state 1 tiles. Their slot values are what placeTileAtRandomSlot picks
        // from.
        val emptyTiles = getTiles().filter { it.state == 1 }
        val emptyIndices = ArrayList<Int>(emptyTiles.size)
        for (tile in emptyTiles) {
            emptyIndices.add(tile.slot)
        }
        val step = (getTutorialFlow().value as TutorialState).step
        // During tutorial steps 2 and 4 no item can be placed, and no message is shown.
        if (step != 2 && step != 4) {
            if (emptyIndices.isEmpty()) {
                // With no open slot, the player is told only when showHint is true, and nothing is
                // placed.
                if (showHint) {
                    Toasts.show(Messages.noEmptySlot.value as Message)
                }
            } else if (itemType != 1) {
                if (itemType != 2 && itemType != 3) {
                    if (itemType == 4) {
                        placeTileAtRandomSlot(emptyIndices, this, launchEffect, onDone, level)
                    }
                } else {
                    placeTileAtRandomSlot(emptyIndices, this, launchEffect, onDone, level)
                    Toasts.show(Messages.rewardPlaced.value as Message)
                }
            } else {
                val price = Rules.price(Prefs.getInt("LEVEL_BUY_COUNT" + level, 0, false), level)
                // The price is checked against scoreState but taken from scoreBuffer. A negative
                // remainder cancels the purchase and falls through to the Toasts.show call.
                if (price <= (scoreState.value as Number).toDouble()) {
                    // scoringEnabled is cleared so addScore calls are ignored while the price is
                    // taken off.
                    scoringEnabled = false
                    val remaining = scoreBuffer.get() - price
                    if (remaining >= 0.0) {
                        // The reduced score is persisted right away.
                        setScore(remaining, true)
                        scoringEnabled = true
                        // The buy count for this level goes up by one, so Rules.price yields the next
                        // price on the following updateLevelBuyPrice.
                        Prefs.put(
                            "LEVEL_BUY_COUNT" + level,
                            Prefs.getInt("LEVEL_BUY_COUNT" + level, 0, false) + 1,
                            false
                        )
                        // The tile is placed before the next buy level is rolled.
                        placeTileAtRandomSlot(emptyIndices, this, launchEffect, onDone, level)
                        if (rerollLevel) {
                            val nextLevel: Int
                            // Example: highest 12 passes bounds 2 and 8 to Random.nextInt. At highest 5
                            // or below the level is always 1.
                            if (highestLevel.intValue > 5) {
                                val from = highestLevel.intValue - 10
                                val lower = if (from < 1) 1 else from
                                val to = highestLevel.intValue - 4
                                val upper = if (to > 500) 500 else to
                                nextLevel = Random.nextInt(lower, upper)
                            } else {
                                nextLevel = 1
                            }
                            getBuyState().update(withBuyLevel(nextLevel))
                            updateLevelBuyPrice()
                        } else {
                            updateLevelBuyPrice()
                        }
                        if ((getTutorialFlow().value as TutorialState).showing) {
                            advanceTutorial(1, 3)
                        }
                        // A successful purchase returns here and skips the insufficient-coins
                        // toast.
                        return
                    }
                    // A negative remainder restores scoring and falls through to the toast without
                    // charging.
                    scoringEnabled = true
                }
                Toasts.show(Messages.notEnoughCoins())
            }
        }
    }

    fun getIdleRewardJob(): Job {
        val job = idleRewardJob
        if (job == null || job.isCompleted) {
            idleRewardJob?.cancel(null)
            // Same reuse rule as getTimerJob, launching grantIdleIncome.
            idleRewardJob = viewModelScope.launch(block = grantIdleIncome(this))
        }
        return idleRewardJob!!
    }

    fun getSyncJob(): Job {
        val job = syncJob
        if (job == null || job.isCompleted) {
            syncJob?.cancel(null)
            // Same reuse rule, launching sendLevelReport.
            syncJob = viewModelScope.launch(block = sendLevelReport(this))
        }
        return syncJob!!
    }

    fun getPurchaseJob(): Job {
        val job = purchaseJob
        if (job == null || job.isCompleted) {
            purchaseJob?.cancel(null)
            // Same reuse rule, launching fillPrices.
            purchaseJob = viewModelScope.launch(block = fillPrices(this))
        }
        return purchaseJob!!
    }

    fun getCheckJob(): Job {
        val job = checkJob
        if (job == null || job.isCompleted) {
            checkJob?.cancel(null)
            // Same reuse rule, launching readDailyMerges.
            checkJob = viewModelScope.launch(block = readDailyMerges(this))
        }
        return checkJob!!
    }

    // Offset of a board cell; row 0 is at the bottom of the 4x4 board
    fun getTileOffset(index: Int): Offset {
        // Example: index 5 is column 1, row 1, so the offset is one cell width across and two cell
        // heights down, since 3 - 1 = 2.
        val col = index % 4
        val row = index / 4
        return Offset(
            (getBoardSizeState().value as Offset).x * col,
            (getBoardSizeState().value as Offset).y * (3 - row)
        )
    }

    /**
     * Unchecked cast of the lazily created drag flow.
     */
    fun getDragState(): StateFlow<Any?> = dragState.value as StateFlow<Any?>

    /**
     * Drop and getTileOffset read this flow's value as an Offset holding the cell size.
     */
    fun getBoardSizeState(): MutableStateFlow<Any?> = boardSizeState.value as MutableStateFlow<Any?>

    /**
     * Returned read-only. resetSelection casts it back to MutableIntState to write it.
     */
    fun getSelectedIndex(): IntState = selectedIndex.value as IntState
}
