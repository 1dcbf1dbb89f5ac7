package androidx.core

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.cancel

/** The application Context that Prefs, BoardStore, Toasts and the haptic tick use; MainActivity sets it. */
lateinit var appContext: Context

/** The start: signs in, makes the game's view model, syncs the clock and loads the board, or starts a new game. */
class MainActivity : Activity() {
    lateinit var viewModel: GameViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appContext = applicationContext
        Account.id = GameServer.signIn()
        viewModel = GameViewModel()
        viewModel.onEvent(SyncClock)
        viewModel.onEvent(Load)
        if (viewModel.getTiles().isEmpty()) {
            GameViewModel.resetGame(viewModel)
        }
    }

    override fun onDestroy() {
        viewModel.viewModelScope.cancel()
        super.onDestroy()
    }
}
