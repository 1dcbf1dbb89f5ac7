/*
 * Checks the rules and edge cases behind GameViewModel's jobs, where a buy, a drop, a load, a
 * check or a merge takes its less common branch. Each test starts a fresh game through
 * MainActivity and shapes the board with the Support helpers before it reads the view model, Prefs
 * and toasts.
 */
package androidx.core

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

// The rules, branches and error paths under the jobs
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun aBuyNeedsTheCoinsAndWaitsOutTheOpenStepsOfTheTutorial() {
        val game = start()
        // With 50 coins the buy is refused with a toast, and neither the score nor the buy count
        // changes. At tutorial steps 2 and 4 buys are ignored even with enough coins.
        game.setScore(50.0, true)
        game.onEvent(Buy)
        assertEquals("Not enough coins", ShadowToast.getTextOfLatestToast())
        assertEquals(50.0, game.score(), 0.0)
        assertEquals(0, Prefs.getInt("LEVEL_BUY_COUNT1", 0, false))
        game.setScore(25000.0, true)
        for (step in listOf(2, 4)) {
            game.setTutorialStep(step)
            game.onEvent(Buy)
        }
        assertEquals(25000.0, game.score(), 0.0)
        assertTrue(game.boxes().isEmpty())
    }

    @Test
    fun aBuyRerollsTheLevelBelowTheBestPastLevelFive() {
        val game = start()
        // With a best of 12, the test accepts any rerolled buy level from 2 to 7.
        game.setHighestLevel(12)
        game.onEvent(Buy)
        assertTrue((game.getBuyState().value as BuyState).level in 2..7)
    }

    @Test
    fun theSellAreaIncludesItsEdgesAndNoMore() {
        val game = start()
        game.layout()
        game.put(0, 2, 1)
        game.put(1, 2, 1)
        // The sell area's centre is at (1000, 1000). A centre 40 away on each axis still sells,
        // while 40.5 away on x doesn't, and the tile stays with the selection cleared.
        game.dragTo(0, 1040f, 960f)
        assertEquals(1, game.tile(0).state)
        game.dragTo(1, 1040.5f, 1000f)
        assertEquals(2, game.tile(1).state)
        assertEquals(-1, game.getSelectedIndex().intValue)
    }

    @Test
    fun offlineIncomeNeedsMoreThanFiveMinutesAwayAndTheTimeIsSavedAnyway() {
        val first = launch()
        first.get().viewModel.put(0, 2, 1)
        first.destroy()
        // Four minutes is under the five-minute threshold, so start posts no reward, but the play
        // time is still saved as now.
        Prefs.of(true).savePlayTime(GameServer.time() - 240_000L)
        assertEquals(emptyList<Any>(), posted { start() })
        assertTrue(Prefs.of(true).playTime() > GameServer.time() - 60_000L)
    }

    @Test
    fun aBoxOrALevelStandingTwiceKeepsTheGameGoing() {
        val game = start()
        for (slot in 0..15) BoardStore.get().save(Tile(slot, 2, slot + 1, slot, Offset.Zero))
        // The check job sees the stored full board through put's reload. A box in slot 15, or a
        // level-3 tile matching slot 2, keeps game over off.
        game.put(15, 0, 3)
        game.checkJob()
        assertFalse(game.message().gameOver)
        game.put(15, 2, 3)
        game.checkJob()
        assertFalse(game.message().gameOver)
    }

    @Test
    fun aNewBestAtOrBelowTheServersBestUnlocksSlotsButReportsNothing() {
        val game = start()
        // The server already knows level 5, so a merge to level 3 unlocks slots 6 and 7 but posts
        // no event and queues no report.
        Prefs.put("GAME_SERVER_HIGHEST_LEVEL", 5, true)
        game.layout()
        game.put(0, 2, 2)
        game.put(1, 2, 2)
        game.drag(0, 1)
        assertEquals(emptyList<Any>(), posted { game.onEvent(ConfirmMerge) })
        assertNull(LevelReport.pending)
        assertEquals(listOf(1, 1), listOf(game.tile(6).state, game.tile(7).state))
    }

    @Test
    fun bonusOptionsReachTheLastFullyUnlockedBlock() {
        val game = start()
        game.setHighestLevel(10)
        for (slot in listOf(4, 7, 11)) BoardStore.get().save(Tile(slot, 1, -1, slot, Offset.Zero))
        // Only the level-5 block of slots 5, 6, 9 and 10 qualifies, which gives BonusOption(4, 0,
        // 4), and BonusState marks a bonus as possible.
        for (slot in listOf(5, 6, 9, 10)) BoardStore.get().save(Tile(slot, 2, 5, slot, Offset.Zero))
        game.reloadData()
        assertEquals(listOf(BonusOption(4, 0, 4)), (game.bonusOptionsState.value as MutableStateFlow<Any?>).value)
        assertEquals(true, (BonusState.possible.value as MutableStateFlow<Any?>).value)
    }

    @Test
    fun eachBonusTileAddsItsOwnRate() {
        val game = start()
        game.setHighestLevel(10)
        // Bonus tiles 100001 and 100003 add their rates to 1.24, so the level-1 tile's income of 5
        // becomes 6.2.
        game.put(0, 3, 100001)
        game.put(1, 3, 100003)
        game.put(2, 2, 1)
        assertEquals(1.24f, game.bonusRate.floatValue)
        assertEquals(6.2, game.incomeState.value as Double, 1e-6)
    }
}
