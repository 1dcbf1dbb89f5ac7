/*
 * Drives GameViewModel through a MainActivity launched under Robolectric, and checks each job and
 * event against the board store, Prefs, toasts and the events posted on the app bus. Each test
 * calls start() to get a fresh activity and view model, then uses the Support helpers to place
 * tiles, lay out the board and drag. In these tests a slot's state is -1 when locked, 1 when
 * empty, 0 for a box, 2 for an earning tile and 3 for a bonus tile, and level -1 means no level.
 */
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
        // Play time comes from the SyncClock event, so it must lie within a minute of the server's
        // clock.
        assertTrue(Math.abs(game.getPlayTime() - GameServer.time()) < 60_000L)
        assertEquals(16, game.getTiles().size)
        assertEquals(25000.0, game.score(), 0.0)
        assertTrue(game.timerJob!!.isActive)
        assertTrue(game.syncJob != null && game.checkJob != null)
    }

    @Test
    fun newGameBuildsTheStarterBoardFromTheServersBest() {
        val game = start()
        // The buy leaves a box and a raised buy count, which the reset must wipe; it keeps the
        // tutorial step and takes the highest level from the server's stored best.
        game.onEvent(Buy)
        Prefs.put("GAME_SERVER_HIGHEST_LEVEL", 4, true)
        Prefs.put("TUTORIAL_STEP", 3, false)
        GameViewModel.resetGame(game)
        val tiles = game.getTiles().map { listOf(it.slot, it.state, it.level) }
        // Slots 0 to 3 are empty and unlocked, slots 4 to 15 are locked, and every level is -1,
        // both in memory and in the store.
        assertEquals((0..15).map { listOf(it, if (it < 4) 1 else -1, -1) }, tiles)
        assertEquals(BoardStore.get().rows().map { listOf(it.slot, it.state, it.level) }, tiles)
        assertEquals(25000.0, Prefs.of(true).score(), 0.0)
        assertEquals(4, game.highestLevel.intValue)
        assertEquals(3, (game.getTutorialFlow().value as TutorialState).step)
        assertEquals(1, (game.getBuyState().value as BuyState).level)
    }

    @Test
    fun loadBringsBackTheBoardAndPostsTheCappedOfflineReward() {
        // Keeps the controller so the first activity can be destroyed before the second start
        // reads the saved game.
        val first = launch()
        val game = first.get().viewModel
        game.onEvent(Buy)
        val box = game.boxes().single()
        game.onEvent(OpenBox(SlotRow(box.slot, 0, box.level)))
        val income = game.idleIncome.get()
        first.destroy()
        Prefs.put("OFFLINE_LEVEL", 4, true)
        // Three hours away is capped to two hours, 7_200_000 ms; with OFFLINE_LEVEL 4 the expected
        // income is idle income per second times 7200 times 1.2.
        Prefs.of(true).savePlayTime(GameServer.time() - 3 * 3_600_000L)
        lateinit var again: GameViewModel
        // The offline reward is the single event posted during the second start.
        val reward = (posted { again = start() }.single() as OfflineRewardEvent).reward!!
        val tiles = game.getTiles().map { listOf(it.state, it.level) }
        assertEquals(tiles, again.getTiles().map { listOf(it.state, it.level) })
        assertEquals(game.score(), again.score(), 0.0)
        assertEquals(7_200_000L, reward.millis)
        assertEquals(income * 7200 * 1.2, reward.income, 1e-6)
    }

    @Test
    fun buyingPaysForABoxAtTheBuyLevelAndRaisesThePrice() {
        val game = start()
        val offer = game.getBuyState().value as BuyState
        game.onEvent(Buy)
        assertEquals(25000.0 - offer.price, game.score(), 0.0)
        val box = game.boxes().single()
        assertEquals(offer.level, box.level)
        val row = BoardStore.get().rows()[box.slot]
        assertEquals(listOf(box.slot, 0, box.level), listOf(row.slot, row.state, row.level))
        // Buy counts are stored per level, under LEVEL_BUY_COUNT followed by the level number.
        assertEquals(1, Prefs.getInt("LEVEL_BUY_COUNT" + offer.level, 0, false))
        // A level-1 box costs 100 times 1.1 for each earlier buy, so one buy moves the price to
        // 110.
        assertEquals("110", (game.getBuyState().value as BuyState).priceText)
    }

    @Test
    fun itemsPlaceBoxesOrBuyAndSayWhenNoSlotIsEmpty() {
        val game = start()
        var done = false
        // The board starts with four empty slots. The first two items each leave a box, the third
        // pays 100 coins for one, and the fourth fills the last slot, so the fifth gets the
        // no-slot toast.
        game.onEvent(UseItem(3, 2, false, true, null))
        assertEquals("Reward placed", ShadowToast.getTextOfLatestToast())
        game.onEvent(UseItem(2, 4, false, true) { done = true })
        assertTrue(done)
        // Only the first item showed a toast; the item with a callback ran the callback instead.
        assertEquals(1, ShadowToast.shownToastCount())
        game.onEvent(UseItem(1, 1, false, true, null))
        assertEquals(24900.0, game.score(), 0.0)
        assertEquals(listOf(1, 2, 3), game.boxes().map { it.level }.sorted())
        game.onEvent(UseItem(5, 3, false, true, null))
        game.onEvent(UseItem(5, 2, false, true, null))
        assertEquals("No empty slot", ShadowToast.getTextOfLatestToast())
        assertEquals(4, game.boxes().size)
    }

    @Test
    fun openingABoxMakesAnEarningTileOfItsLevel() {
        val game = start()
        // The item leaves one level-2 box. Opening it turns that slot into a level-2 earning tile
        // in the same slot, and idle income becomes 10.
        game.onEvent(UseItem(2, 4, false, false, null))
        val box = game.boxes().single()
        game.onEvent(OpenBox(SlotRow(box.slot, 0, box.level)))
        assertEquals(Tile(box.slot, 2, 2, box.slot, box.offset), game.tile(box.slot))
        assertEquals(2, BoardStore.get().rows()[box.slot].state)
        assertEquals(10.0, game.idleIncome.get(), 0.0)
    }

    @Test
    fun dragsMoveOntoEmptySlotsSwapTilesAndOtherwiseOnlyClearTheSelection() {
        val game = start()
        // layout() makes the cells 100 by 100 from (0, 0), which gives getTileOffset the positions
        // that drag() needs.
        game.layout()
        game.put(0, 2, 1)
        game.put(1, 2, 2)
        // Dropped on an empty slot, the tile moves: slot 0 empties and slot 2 takes level 1, while
        // slot 1 keeps level 2.
        game.drag(0, 2)
        assertEquals(listOf(1 to -1, 2 to 2, 2 to 1), (0..2).map { game.tile(it).state to game.tile(it).level })
        // Dropped on a tile of another level, the two tiles swap, both in memory and in the store.
        game.drag(2, 1)
        assertEquals(listOf(1 to 1, 2 to 2), (1..2).map { game.tile(it).level to BoardStore.get().rows()[it].level })
        val board = game.getTiles().toList()
        // Dropping a tile on its own slot or off the board leaves every tile as it was and only
        // clears the selection.
        game.drag(1, 1)
        assertEquals(-1, game.getSelectedIndex().intValue)
        game.dragTo(1, -500f, -500f)
        assertEquals(-1, game.getSelectedIndex().intValue)
        assertEquals(board, game.getTiles().toList())
        (game.getSelectedIndex() as MutableIntState).intValue = 1
        game.onEvent(CancelDrag)
        assertEquals(-1, game.getSelectedIndex().intValue)
    }

    @Test
    fun sellingPaysEightyPercentOfTheTilesIncomeAndEmptiesItsSlot() {
        val game = start()
        game.layout()
        game.put(0, 2, 3)
        // The drop lands on the sell area's centre. The level-3 tile sells for 16, eighty percent
        // of 20, shown as +16, and its slot goes back to empty.
        game.dragTo(0, 1000f, 1000f)
        assertEquals(25016.0, game.score(), 1e-3)
        assertEquals("+16", game.message().text)
        assertEquals(listOf(1, -1), listOf(game.tile(0).state, game.tile(0).level))
        assertEquals(listOf(1, -1), BoardStore.get().rows()[0].let { listOf(it.state, it.level) })
    }

    @Test
    fun mergingRaisesTheTargetUnlocksSlotsAndReportsANewBest() {
        val game = start()
        game.layout()
        game.put(0, 2, 2)
        game.put(1, 2, 2)
        // Two level-2 tiles dropped together don't merge at once; they wait as the merge selection
        // until ConfirmMerge.
        game.drag(0, 1)
        assertEquals(MergeSelection(game.tile(0), game.tile(1)), game.getMergeSelectionState().value)
        val events = posted { game.onEvent(ConfirmMerge) }
        // Confirming empties slot 0 and raises slot 1 to level 3, unlocks slots 6 and 7, and,
        // because 3 beats the best of 2, posts a best-level event, queues a report, counts a daily
        // merge and clears the selection.
        assertEquals(listOf(1 to -1, 2 to 3), (0..1).map { game.tile(it).state to game.tile(it).level })
        assertEquals(listOf(1, 1), listOf(game.tile(6).state, game.tile(7).state))
        assertEquals(3, game.highestLevel.intValue)
        assertEquals(listOf(BestLevelEvent(BestLevel(3, 2))), events)
        assertTrue(LevelReport.pending != null)
        assertEquals(1, Prefs.getInt("DAILY_MERGE_NUM" + Dates.day(game.getPlayTime()), 0, false))
        assertEquals(MergeSelection(null, null), game.getMergeSelectionState().value)
    }

    @Test
    fun aFullBoardWithoutAPairIsOverUntilDismissed() {
        val game = start()
        // Levels 1 to 16 leave no pair, so the check job shows game over. reloadData is needed for
        // the view model to see the stored board.
        for (slot in 0..15) BoardStore.get().save(Tile(slot, 2, slot + 1, slot, Offset.Zero))
        game.reloadData()
        game.checkJob()
        assertTrue(game.message().gameOver)
        game.onEvent(DismissGameOver)
        assertFalse(game.message().gameOver)
        // After the dismissal, two bonus tiles of one level and two locked slots still offer no
        // move, so game over comes back.
        for (slot in 12..13) BoardStore.get().save(Tile(slot, 3, 100001, slot, Offset.Zero))
        for (slot in 14..15) BoardStore.get().save(Tile(slot, -1, -1, slot, Offset.Zero))
        game.reloadData()
        game.checkJob()
        assertTrue(game.message().gameOver)
    }

    @Test
    fun aBlockInTheBonusPatternBecomesABonusTileThatRaisesTheRate() {
        val game = start()
        game.setHighestLevel(10)
        // With a best of 10 and four level-5 tiles in the 2-by-2 block of slots 0, 1, 4 and 5, one
        // bonus option is offered.
        for (slot in listOf(6, 7, 9, 10, 11)) BoardStore.get().save(Tile(slot, 1, -1, slot, Offset.Zero))
        for (slot in listOf(0, 1, 4, 5)) BoardStore.get().save(Tile(slot, 2, 5, slot, Offset.Zero))
        game.reloadData()
        val option = BonusOption(0, 0, 0)
        assertEquals(listOf(option), (game.bonusOptionsState.value as MutableStateFlow<Any?>).value)
        val events = posted { game.onEvent(PickBonus(option)) }
        // Picking it empties slots 0, 1 and 4, makes slot 5 bonus tile 100001, posts its event and
        // raises the bonus rate to 1.1.
        assertEquals(listOf(1, 1, 1), listOf(0, 1, 4).map { game.tile(it).state })
        assertEquals(3 to 100001, game.tile(5).state to game.tile(5).level)
        assertEquals(listOf(BonusTileEvent(100001)), events)
        assertEquals(1.1f, game.bonusRate.floatValue)
    }

    @Test
    fun incomeIsTheTilesTimesBonusAndComboAndProgressCountsFromTheBestLevel() {
        val game = start()
        game.setHighestLevel(2)
        game.put(0, 2, 1)
        game.put(1, 2, 2)
        // Idle income is 5 for the level-1 tile plus 10 for the level-2 tile, 15 in all; a combo
        // multiplier of 2 then gives 30.
        assertEquals(15.0, game.incomeState.value)
        assertEquals(25f, game.progressState.floatValue)
        game.comboMultiplier.floatValue = 2f
        game.updateMultiplier(game.mergeIncome.get())
        assertEquals(30.0, game.idleIncome.get(), 0.0)
    }

    @Test
    fun rewardsAddTheirAmountOrMinutesOfIdleIncome() {
        val game = start()
        game.put(0, 2, 1)
        // ClaimReward(100.0, 2) adds 100 times 2, 200 coins, and posts an offline reward event
        // with no reward. GrantIdleMinutes(2) adds two minutes at 5 per second, 600.
        assertEquals(listOf(OfflineRewardEvent(null)), posted { game.onEvent(ClaimReward(100.0, 2)) })
        assertEquals(25200.0, game.score(), 0.0)
        game.onEvent(GrantIdleMinutes(2))
        assertEquals(25800.0, game.score(), 0.0)
    }

    @Test
    fun theTutorialAdvancesThroughBuyOpenAndMergeWhileItShows() {
        val game = start()
        game.layout()
        game.onEvent(ShowTutorial(true))
        repeat(2) {
            game.onEvent(Buy)
            val box = game.boxes().single()
            game.onEvent(OpenBox(SlotRow(box.slot, 0, box.level)))
        }
        assertEquals(5, (game.getTutorialFlow().value as TutorialState).step)
        val tiles = game.getTiles().filter { it.state == 2 }
        game.drag(tiles[0].slot, tiles[1].slot)
        game.onEvent(ConfirmMerge)
        game.onEvent(TutorialStep(6))
        assertEquals(7, Prefs.getInt("TUTORIAL_STEP", 1, false))
        game.onEvent(ShowTutorial(false))
        game.onEvent(Buy)
        assertEquals(TutorialState(false, 7), game.getTutorialFlow().value)
    }

    @Test
    fun smallEventsClearTheTextRefreshThePriceResetATileAndSetAnItem() {
        val game = start()
        game.layout()
        game.put(0, 2, 1)
        game.put(1, 2, 2)
        game.drag(0, 1)
        assertEquals(0, game.tile(1).fromSlot)
        game.onEvent(ResetFromSlot(1))
        assertEquals(1, game.tile(1).fromSlot)
        (game.messageState.value as MutableStateFlow<Any?>).value = MessageState(false, "+4")
        game.onEvent(ClearText)
        assertNull(game.message().text)
        Prefs.put("LEVEL_BUY_COUNT1", 2, false)
        game.onEvent(RefreshPrice)
        assertEquals("121", (game.getBuyState().value as BuyState).priceText)
        game.onEvent(SetItem(7, 99L))
        assertEquals(Item(99L), game.getItemsMap()[7])
    }

    @Test
    fun theTimerAddsIdleIncomeEachSecondAndSavesTheScore() {
        val game = start()
        game.put(0, 2, 1)
        // Three seconds at 5 per second add 15. The score is saved off the main thread, so the
        // test polls for it.
        idle(3)
        assertEquals(25015.0, game.score(), 0.0)
        waitFor { Prefs.of(true).score() == 25015.0 }
    }

    @Test
    fun theRewardJobsDoubleIncomeForFiveMinutesAndGrantFiveMinutes() {
        val game = start()
        game.put(0, 2, 1)
        // The reward job doubles income from 5 to 10 for 300 seconds, counted down in the reward
        // state. After it ends, the idle reward job adds five minutes of 5 per second, 1500.
        val reward = game.getRewardJob()
        assertEquals(10.0, game.incomeState.value)
        assertEquals(300, (game.rewardState.value as MutableStateFlow<Any?>).value)
        idle(300)
        assertTrue(reward.isCompleted)
        assertEquals(5.0, game.incomeState.value)
        assertEquals(0, (game.rewardState.value as MutableStateFlow<Any?>).value)
        val score = game.score()
        game.getIdleRewardJob()
        assertEquals(score + 1500.0, game.score(), 0.0)
    }

    @Test
    fun theSyncPurchaseAndCheckJobsStoreTheBestLevelPricesAndTodaysMerges() {
        val game = start()
        // The app would encrypt a level-7 report with the server's key. The sync job sends it,
        // stores the answer as the server's best and clears the queue.
        LevelReport.pending = ReportCipher.encrypt("${Account.id}#7#0#1", game.server().reportKey())
        game.getSyncJob()
        assertEquals(7, Prefs.getInt("GAME_SERVER_HIGHEST_LEVEL", 1, true))
        assertNull(LevelReport.pending)
        game.setHighestLevel(2)
        game.onEvent(Buy)
        // With a best of 2 and one buy at level 1, the purchase job fills buy counts and costs for
        // levels 1 and 2: 100 times 1.1, and 200.
        game.getPurchaseJob()
        assertEquals(mapOf(1 to 1, 2 to 0), game.buyCounts.value)
        assertEquals(mapOf(1 to 100 * 1.1, 2 to 200.0), game.levelCosts.value)
        Prefs.put("DAILY_MERGE_NUM" + Dates.day(game.getPlayTime()), 4, false)
        // The check job reads today's merge count from Prefs; it also restarts the timer job when
        // it finds it cancelled.
        game.getCheckJob()
        assertEquals(4, (game.dailyState.value as MutableStateFlow<Any?>).value)
        game.timerJob!!.cancel()
        game.checkJob()
        assertTrue(game.timerJob!!.isActive)
    }
}
