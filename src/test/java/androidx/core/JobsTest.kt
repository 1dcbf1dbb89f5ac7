package androidx.core

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

// One test a job of the game, started from MainActivity
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    @Test
    fun startSyncsTheClockStartsANewGameAndRunsItsJobs() {
        val game = start()
        assertTrue(Math.abs(game.getPlayTime() - GameServer.time()) < 60_000L)
        assertEquals(16, game.getTiles().size)
        assertEquals(25000.0, game.score(), 0.0)
        assertTrue(game.timerJob!!.isActive)
        assertTrue(game.syncJob != null && game.checkJob != null)
    }

    @Test
    fun newGameBuildsTheStarterBoardFromTheServersBest() {
        val game = start()
        game.onEvent(oa2)
        gw3.g("GAME_SERVER_HIGHEST_LEVEL", 4, true)
        gw3.g("TUTORIAL_STEP", 3, false)
        tv3.resetGame(game)
        assertEquals((0..15).map { listOf(it, if (it < 4) 1 else -1, -1) }, game.getTiles().map { listOf(it.a, it.b, it.c) })
        assertEquals(ep3.d().a().map { listOf(it.a, it.b, it.c) }, game.getTiles().map { listOf(it.a, it.b, it.c) })
        assertEquals(25000.0, gw3.d(true).d(), 0.0)
        assertEquals(4, game.highestLevel.intValue)
        assertEquals(3, (game.getGameStateFlow().value as fn6).b)
        assertEquals(1, (game.getLevelState().value as rx3).a)
    }

    @Test
    fun loadBringsBackTheBoardAndPostsTheCappedOfflineReward() {
        val first = launch()
        val game = first.get().viewModel
        game.onEvent(oa2)
        val box = game.boxes().single()
        game.onEvent(ga2(ch0(box.a, 0, box.c)))
        val income = game.idleIncome.c()
        first.destroy()
        gw3.g("OFFLINE_LEVEL", 4, true)
        gw3.d(true).k(GameServer.time() - 3 * 3_600_000L)
        lateinit var again: tv3
        val reward = (posted { again = start() }.single() as nd2).a!!
        assertEquals(game.getTiles().map { listOf(it.b, it.c) }, again.getTiles().map { listOf(it.b, it.c) })
        assertEquals(game.score(), again.score(), 0.0)
        assertEquals(7_200_000L, reward.a)
        assertEquals(income * 7200 * 1.2, reward.b, 1e-6)
    }

    @Test
    fun buyingPaysForABoxAtTheBuyLevelAndRaisesThePrice() {
        val game = start()
        val offer = game.getLevelState().value as rx3
        game.onEvent(oa2)
        assertEquals(25000.0 - offer.c, game.score(), 0.0)
        val box = game.boxes().single()
        assertEquals(offer.a, box.c)
        assertEquals(listOf(box.a, 0, box.c), ep3.d().a()[box.a].let { listOf(it.a, it.b, it.c) })
        assertEquals(1, gw3.c("LEVEL_BUY_COUNT" + offer.a, 0, false))
        assertEquals("110", (game.getLevelState().value as rx3).b)
    }

    @Test
    fun itemsPlaceBoxesOrBuyAndSayWhenNoSlotIsEmpty() {
        val game = start()
        var done = false
        game.onEvent(la2(3, 2, false, true, null))
        assertEquals("Reward placed", ShadowToast.getTextOfLatestToast())
        game.onEvent(la2(2, 4, false, true) { done = true })
        assertTrue(done)
        assertEquals(1, ShadowToast.shownToastCount())
        game.onEvent(la2(1, 1, false, true, null))
        assertEquals(24900.0, game.score(), 0.0)
        assertEquals(listOf(1, 2, 3), game.boxes().map { it.c }.sorted())
        game.onEvent(la2(5, 3, false, true, null))
        game.onEvent(la2(5, 2, false, true, null))
        assertEquals("No empty slot", ShadowToast.getTextOfLatestToast())
        assertEquals(4, game.boxes().size)
    }

    @Test
    fun openingABoxMakesAnEarningTileOfItsLevel() {
        val game = start()
        game.onEvent(la2(2, 4, false, false, null))
        val box = game.boxes().single()
        game.onEvent(ga2(ch0(box.a, 0, box.c)))
        assertEquals(nh0(box.a, 2, 2, box.a, box.e), game.tile(box.a))
        assertEquals(2, ep3.d().a()[box.a].b)
        assertEquals(10.0, game.idleIncome.c(), 0.0)
    }

    @Test
    fun dragsMoveOntoEmptySlotsSwapTilesAndOtherwiseOnlyClearTheSelection() {
        val game = start()
        game.layout()
        game.put(0, 2, 1)
        game.put(1, 2, 2)
        game.drag(0, 2)
        assertEquals(listOf(1 to -1, 2 to 2, 2 to 1), (0..2).map { game.tile(it).b to game.tile(it).c })
        game.drag(2, 1)
        assertEquals(listOf(1 to 1, 2 to 2), (1..2).map { game.tile(it).c to ep3.d().a()[it].c })
        val board = game.getTiles().toList()
        game.drag(1, 1)
        assertEquals(-1, game.getSelectedIndex().intValue)
        game.dragTo(1, -500f, -500f)
        assertEquals(-1, game.getSelectedIndex().intValue)
        assertEquals(board, game.getTiles().toList())
        (game.getSelectedIndex() as MutableIntState).intValue = 1
        game.onEvent(ja2)
        assertEquals(-1, game.getSelectedIndex().intValue)
    }

    @Test
    fun sellingPaysEightyPercentOfTheTilesIncomeAndEmptiesItsSlot() {
        val game = start()
        game.layout()
        game.put(0, 2, 3)
        game.dragTo(0, 1000f, 1000f)
        assertEquals(25016.0, game.score(), 1e-3)
        assertEquals("+16", game.message().text)
        assertEquals(listOf(1, -1), listOf(game.tile(0).b, game.tile(0).c))
        assertEquals(listOf(1, -1), ep3.d().a()[0].let { listOf(it.b, it.c) })
    }

    @Test
    fun mergingRaisesTheTargetUnlocksSlotsAndReportsANewBest() {
        val game = start()
        game.layout()
        game.put(0, 2, 2)
        game.put(1, 2, 2)
        game.drag(0, 1)
        assertEquals(t24(game.tile(0), game.tile(1)), game.getMergeSelectionState().value)
        val events = posted { game.onEvent(ka2) }
        assertEquals(listOf(1 to -1, 2 to 3), (0..1).map { game.tile(it).b to game.tile(it).c })
        assertEquals(listOf(1, 1), listOf(game.tile(6).b, game.tile(7).b))
        assertEquals(3, game.highestLevel.intValue)
        assertEquals(listOf(md2(u24(3, 2))), events)
        assertTrue(pu3.a.a != null)
        assertEquals(1, gw3.c("DAILY_MERGE_NUM" + bw2.I0(game.getPlayTime()), 0, false))
        assertEquals(t24(null, null), game.getMergeSelectionState().value)
    }

    @Test
    fun aFullBoardWithoutAPairIsOverUntilDismissed() {
        val game = start()
        for (slot in 0..15) ep3.d().b(nh0(slot, 2, slot + 1, slot, Offset.Zero))
        game.reloadData()
        game.checkJob()
        assertTrue(game.message().gameOver)
        game.onEvent(ia2)
        assertFalse(game.message().gameOver)
        for (slot in 12..13) ep3.d().b(nh0(slot, 3, 100001, slot, Offset.Zero))
        for (slot in 14..15) ep3.d().b(nh0(slot, -1, -1, slot, Offset.Zero))
        game.reloadData()
        game.checkJob()
        assertTrue(game.message().gameOver)
    }

    @Test
    fun aBlockInTheBonusPatternBecomesABonusTileThatRaisesTheRate() {
        val game = start()
        game.setHighestLevel(10)
        for (slot in listOf(6, 7, 9, 10, 11)) ep3.d().b(nh0(slot, 1, -1, slot, Offset.Zero))
        for (slot in listOf(0, 1, 4, 5)) ep3.d().b(nh0(slot, 2, 5, slot, Offset.Zero))
        game.reloadData()
        val option = k26(0, 0, 0)
        assertEquals(listOf(option), (game.statsState.value as MutableStateFlow<Any?>).value)
        val events = posted { game.onEvent(pa2(option)) }
        assertEquals(listOf(1, 1, 1), listOf(0, 1, 4).map { game.tile(it).b })
        assertEquals(3 to 100001, game.tile(5).b to game.tile(5).c)
        assertEquals(listOf(od2(100001)), events)
        assertEquals(1.1f, game.bonusRate.floatValue)
    }

    @Test
    fun incomeIsTheTilesTimesBonusAndComboAndProgressCountsFromTheBestLevel() {
        val game = start()
        game.setHighestLevel(2)
        game.put(0, 2, 1)
        game.put(1, 2, 2)
        assertEquals(15.0, game.incomeState.value)
        assertEquals(25f, game.progressState.floatValue)
        game.comboMultiplier.floatValue = 2f
        game.updateMultiplier(game.mergeIncome.c())
        assertEquals(30.0, game.idleIncome.c(), 0.0)
    }

    @Test
    fun rewardsAddTheirAmountOrMinutesOfIdleIncome() {
        val game = start()
        game.put(0, 2, 1)
        assertEquals(listOf(nd2(null)), posted { game.onEvent(sa2(100.0, 2)) })
        assertEquals(25200.0, game.score(), 0.0)
        game.onEvent(xa2(2))
        assertEquals(25800.0, game.score(), 0.0)
    }

    @Test
    fun theTutorialAdvancesThroughBuyOpenAndMergeWhileItShows() {
        val game = start()
        game.layout()
        game.onEvent(ua2(true))
        repeat(2) {
            game.onEvent(oa2)
            val box = game.boxes().single()
            game.onEvent(ga2(ch0(box.a, 0, box.c)))
        }
        assertEquals(5, (game.getGameStateFlow().value as fn6).b)
        val tiles = game.getTiles().filter { it.b == 2 }
        game.drag(tiles[0].a, tiles[1].a)
        game.onEvent(ka2)
        game.onEvent(ra2(6))
        assertEquals(7, gw3.c("TUTORIAL_STEP", 1, false))
        game.onEvent(ua2(false))
        game.onEvent(oa2)
        assertEquals(fn6(false, 7), game.getGameStateFlow().value)
    }

    @Test
    fun smallEventsClearTheTextRefreshThePriceResetATileAndSetAnItem() {
        val game = start()
        game.layout()
        game.put(0, 2, 1)
        game.put(1, 2, 2)
        game.drag(0, 1)
        assertEquals(0, game.tile(1).d)
        game.onEvent(qa2(1))
        assertEquals(1, game.tile(1).d)
        (game.messageState.value as MutableStateFlow<Any?>).value = MessageState(false, "+4")
        game.onEvent(ha2)
        assertNull(game.message().text)
        gw3.g("LEVEL_BUY_COUNT1", 2, false)
        game.onEvent(wa2)
        assertEquals("121", (game.getLevelState().value as rx3).b)
        game.onEvent(va2(7, 99L))
        assertEquals(ei4(99L), game.getItemsMap()[7])
    }

    @Test
    fun theTimerAddsIdleIncomeEachSecondAndSavesTheScore() {
        val game = start()
        game.put(0, 2, 1)
        idle(3)
        assertEquals(25015.0, game.score(), 0.0)
        waitFor { gw3.d(true).d() == 25015.0 }
    }

    @Test
    fun theRewardJobsDoubleIncomeForFiveMinutesAndGrantFiveMinutes() {
        val game = start()
        game.put(0, 2, 1)
        val reward = game.getRewardJob()
        assertEquals(10.0, game.incomeState.value)
        assertEquals(300, (game.rewardState.value as MutableStateFlow<Any?>).value)
        idle(300)
        assertTrue(reward.isCompleted)
        assertEquals(5.0, game.incomeState.value)
        assertEquals(0, (game.rewardState.value as MutableStateFlow<Any?>).value)
        val score = game.score()
        game.getRewardJob2()
        assertEquals(score + 1500.0, game.score(), 0.0)
    }

    @Test
    fun theSyncPurchaseAndCheckJobsStoreTheBestLevelPricesAndTodaysMerges() {
        val game = start()
        pu3.a.a = fr6.p("${ow6.d}#7#0#1", game.d().a())
        game.getSyncJob()
        assertEquals(7, gw3.c("GAME_SERVER_HIGHEST_LEVEL", 1, true))
        assertNull(pu3.a.a)
        game.setHighestLevel(2)
        game.onEvent(oa2)
        game.getPurchaseJob()
        assertEquals(mapOf(1 to 1, 2 to 0), game.buyCounts.value)
        assertEquals(mapOf(1 to 100 * 1.1, 2 to 200.0), game.levelCosts.value)
        gw3.g("DAILY_MERGE_NUM" + bw2.I0(game.getPlayTime()), 4, false)
        game.getCheckJob()
        assertEquals(4, (game.dailyState.value as MutableStateFlow<Any?>).value)
        game.timerJob!!.cancel()
        game.checkJob()
        assertTrue(game.timerJob!!.isActive)
    }
}
