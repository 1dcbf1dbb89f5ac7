package androidx.core

import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

// The coroutines that tv3 launches; the last argument of each is unused.

// Clears the board store
fun mv3(viewModel: tv3, unused: Any?): suspend CoroutineScope.() -> Unit = { ep3.d().c() }

// Clears the game-over message
fun fv3(viewModel: tv3, unused: Any?): suspend CoroutineScope.() -> Unit =
    { (viewModel.messageState.value as MutableStateFlow<Any?>).update(jv3(false, 0)) }

// Every second: the idle income, then a save
fun nv3(viewModel: tv3, unused: Any?): suspend CoroutineScope.() -> Unit = {
    while (true) {
        delay(1000L)
        viewModel.addScore(viewModel.idleIncome.c())
        viewModel.postDelayed(0L)
    }
}

// Saves the score and, once the clock is set, the play time
fun iv3(delayMillis: Long, viewModel: tv3, unused: Any?): suspend CoroutineScope.() -> Unit = {
    delay(delayMillis)
    val store = gw3.d(true)
    store.i(viewModel.scoreBuffer.c())
    val playTime = viewModel.getPlayTime()
    if (playTime > 0L) {
        store.k(playTime)
    }
}

// Doubles the income for 300 s; rewardState counts the seconds down
fun sv3(viewModel: tv3, unused: Any?): suspend CoroutineScope.() -> Unit = {
    val seconds = viewModel.rewardState.value as MutableStateFlow<Any?>
    viewModel.comboMultiplier.floatValue = 2.0F
    viewModel.updateMultiplier(viewModel.mergeIncome.c())
    for (left in 300 downTo 1) {
        seconds.value = left
        delay(1000L)
    }
    seconds.value = 0
    viewModel.comboMultiplier.floatValue = 1.0F
    viewModel.updateMultiplier(viewModel.mergeIncome.c())
}

// Grants 5 minutes of idle income
fun ru3(viewModel: tv3, unused: Any?): suspend CoroutineScope.() -> Unit = { viewModel.onEvent(xa2(5)) }

// Sends the pending level report and stores the server's best level
fun su3(viewModel: tv3, unused: Any?): suspend CoroutineScope.() -> Unit = {
    val report = pu3.a.a
    if (report != null) {
        runCatching { viewModel.d().report(report) }.onSuccess { best ->
            gw3.g("GAME_SERVER_HIGHEST_LEVEL", best, true)
            pu3.a.a = null
        }
    }
}

// Fills the price and buy-count maps for levels 1 to the highest
fun tu3(viewModel: tv3, unused: Any?): suspend CoroutineScope.() -> Unit = {
    val prices = viewModel.levelCosts.value as MutableMap<Int, Double>
    val counts = viewModel.buyCounts.value as MutableMap<Int, Int>
    for (level in 1..viewModel.highestLevel.intValue) {
        val count = gw3.c("LEVEL_BUY_COUNT" + level, 0, false)
        counts[level] = count
        prices[level] = ca2.d(count, level)
    }
}

// Today's merge count
fun uu3(viewModel: tv3, unused: Any?): suspend CoroutineScope.() -> Unit = {
    (viewModel.dailyState.value as MutableStateFlow<Any?>).value =
        gw3.c("DAILY_MERGE_NUM" + bw2.I0(viewModel.getPlayTime()), 0, false)
}

fun xu3(viewModel: tv3, unused: Any?): suspend CoroutineScope.() -> Unit = {
    viewModel.getTimerJob()
    viewModel.getSyncJob()
    viewModel.getCheckJob()
}

// Reloads the tiles from the store
fun lv3(viewModel: tv3, unused: Any?): suspend CoroutineScope.() -> Unit = {
    val tiles = viewModel.getTiles()
    tiles.clear()
    tiles.addAll(ep3.d().a().map { nh0(it.a, it.b, it.c, it.a, viewModel.getTileOffset(it.a)) })
    viewModel.updateScoreStats()
}

fun rv3(viewModel: tv3, options: List<k26>, unused: Any?): suspend CoroutineScope.() -> Unit =
    { (viewModel.statsState.value as MutableStateFlow<Any?>).value = options }

// A short haptic tick
fun vu3(unused: Int, unused2: Any?): suspend CoroutineScope.() -> Unit = {
    appContext.getSystemService(Vibrator::class.java)
        ?.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK))
}

fun ev3(unused: Int, unused2: Any?) = vu3(unused, unused2)

fun yu3(unused: Int, unused2: Any?) = vu3(unused, unused2)

fun zu3(viewModel: tv3, slot: Int, unused: Any?) = vu3(slot, unused)

// The clock sync: the server's time, then the play time set from it or left unset, then checkJob

fun av3(unused: Int, unused2: Any?): suspend () -> Long = { GameServer.time() }

fun bv3(viewModel: tv3, unused: Any?): (Long) -> Unit = {
    viewModel.playTime = it
    viewModel.startTime = SystemClock.elapsedRealtime()
}

fun cv3(viewModel: tv3, unused: Any?): (Throwable) -> Unit = { viewModel.playTime = -1L }

fun dv3(viewModel: tv3, unused: Any?): () -> Unit = { viewModel.checkJob() }
