package androidx.core

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.cancel

/** The application Context that gw3, ep3, zq1 and the haptic tick use; MainActivity sets it. */
lateinit var appContext: Context

/** The start: signs in, makes the game's view model, syncs the clock and loads the board, or starts a new game. */
class MainActivity : Activity() {
    lateinit var viewModel: tv3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appContext = applicationContext
        ow6.d = GameServer.signIn()
        viewModel = tv3()
        viewModel.onEvent(ma2)
        viewModel.onEvent(ta2)
        if (viewModel.getTiles().isEmpty()) {
            tv3.resetGame(viewModel)
        }
    }

    override fun onDestroy() {
        viewModel.viewModelScope.cancel()
        super.onDestroy()
    }
}
