package androidx.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    @Before
    fun noPendingReport() {
        pu3.a.a = null
    }

    @Test
    fun startSyncsTheClockStartsANewGameAndRunsItsJobs() {
        val game = start()
        assertTrue(Math.abs(game.getPlayTime() - GameServer.time()) < 60_000L)
        assertEquals(16, game.getTiles().size)
        assertEquals(25000.0, game.scoreState.value)
        assertTrue(game.timerJob!!.isActive)
        assertTrue(game.syncJob != null && game.checkJob != null)
    }
}
