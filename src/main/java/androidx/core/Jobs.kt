package androidx.core

import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

// The coroutines that GameViewModel launches

// Clears the board store
fun clearBoard(viewModel: GameViewModel): suspend CoroutineScope.() -> Unit = { BoardStore.get().clear() }

// Clears the game-over message
fun clearGameOver(viewModel: GameViewModel): suspend CoroutineScope.() -> Unit =
    { (viewModel.messageState.value as MutableStateFlow<Any?>).update(withGameOver(false)) }

// Every second: the idle income, then a save
fun idleIncomeTicks(viewModel: GameViewModel): suspend CoroutineScope.() -> Unit = {
    while (true) {
        delay(1000L)
        viewModel.addScore(viewModel.idleIncome.get())
        viewModel.postDelayed(0L)
    }
}

// Saves the score and, once the clock is set, the play time
fun saveProgress(delayMillis: Long, viewModel: GameViewModel): suspend CoroutineScope.() -> Unit = {
    delay(delayMillis)
    val store = Prefs.of(true)
    store.saveScore(viewModel.scoreBuffer.get())
    val playTime = viewModel.getPlayTime()
    if (playTime > 0L) {
        store.savePlayTime(playTime)
    }
}

// Doubles the income for 300 s; rewardState counts the seconds down
fun doubleIncome(viewModel: GameViewModel): suspend CoroutineScope.() -> Unit = {
    val seconds = viewModel.rewardState.value as MutableStateFlow<Any?>
    viewModel.comboMultiplier.floatValue = 2.0F
    viewModel.updateMultiplier(viewModel.mergeIncome.get())
    for (left in 300 downTo 1) {
        seconds.value = left
        delay(1000L)
    }
    seconds.value = 0
    viewModel.comboMultiplier.floatValue = 1.0F
    viewModel.updateMultiplier(viewModel.mergeIncome.get())
}

// Grants 5 minutes of idle income
fun grantIdleIncome(viewModel: GameViewModel): suspend CoroutineScope.() -> Unit =
    { viewModel.onEvent(GrantIdleMinutes(5)) }

// Sends the pending level report and stores the server's best level
fun sendLevelReport(viewModel: GameViewModel): suspend CoroutineScope.() -> Unit = {
    val report = LevelReport.pending
    if (report != null) {
        runCatching { viewModel.server().report(report) }.onSuccess { best ->
            Prefs.put("GAME_SERVER_HIGHEST_LEVEL", best, true)
            LevelReport.pending = null
        }
    }
}

// Fills the price and buy-count maps for levels 1 to the highest
fun fillPrices(viewModel: GameViewModel): suspend CoroutineScope.() -> Unit = {
    val prices = viewModel.levelCosts.value as MutableMap<Int, Double>
    val counts = viewModel.buyCounts.value as MutableMap<Int, Int>
    for (level in 1..viewModel.highestLevel.intValue) {
        val count = Prefs.getInt("LEVEL_BUY_COUNT" + level, 0, false)
        counts[level] = count
        prices[level] = Rules.price(count, level)
    }
}

// Today's merge count
fun readDailyMerges(viewModel: GameViewModel): suspend CoroutineScope.() -> Unit = {
    (viewModel.dailyState.value as MutableStateFlow<Any?>).value =
        Prefs.getInt("DAILY_MERGE_NUM" + Dates.day(viewModel.getPlayTime()), 0, false)
}

fun ensureJobs(viewModel: GameViewModel): suspend CoroutineScope.() -> Unit = {
    viewModel.getTimerJob()
    viewModel.getSyncJob()
    viewModel.getCheckJob()
}

// Reloads the tiles from the store
fun reloadTiles(viewModel: GameViewModel): suspend CoroutineScope.() -> Unit = {
    val tiles = viewModel.getTiles()
    tiles.clear()
    tiles.addAll(
        BoardStore.get().rows().map { Tile(it.slot, it.state, it.level, it.slot, viewModel.getTileOffset(it.slot)) }
    )
    viewModel.updateScoreStats()
}

fun postBonusOptions(viewModel: GameViewModel, options: List<BonusOption>): suspend CoroutineScope.() -> Unit =
    { (viewModel.bonusOptionsState.value as MutableStateFlow<Any?>).value = options }

// A short haptic tick
fun hapticTick(): suspend CoroutineScope.() -> Unit = {
    appContext.getSystemService(Vibrator::class.java)
        ?.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK))
}

// The clock sync: the server's time, then the play time set from it or left unset, then checkJob

fun serverTime(): suspend () -> Long = { GameServer.time() }

fun setClock(viewModel: GameViewModel): (Long) -> Unit = {
    viewModel.playTime = it
    viewModel.startTime = SystemClock.elapsedRealtime()
}

fun clearClock(viewModel: GameViewModel): (Throwable) -> Unit = { viewModel.playTime = -1L }

fun checkAfterSync(viewModel: GameViewModel): () -> Unit = { viewModel.checkJob() }
