/*
 * Shows the testing tools screen, locked to portrait with the Loomit blue status bar. onCreate
 * builds the view model from the container's testing tools service and creates a scope on the main
 * dispatcher. It then binds the toolbar and tools container and lets the view model observe the
 * activity inside that scope. onDestroy clears the view model and cancels the scope, which ends
 * that observation.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.testingtools.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.os.Bundle
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.drabenex.xmediator.core.R
import com.drabenex.xmediator.core.di.DependencyContainer
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.debuggingsuite.loomit.main.view.widget.LoomitToolbar
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.getDebuggingSuite
import com.weldedor.android.xmediator.core.debuggingsuite.testingtools.domain.action.GetAvailableTools
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class TestingToolsActivity : Activity() {
    private lateinit var viewModel: TestingToolsViewModel
    private lateinit var mainScope: CoroutineScope
    private lateinit var binding: TestingToolsActivityBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT)
        window.statusBarColor = ContextCompat.getColor(this, R.color.com_weldedor_color_loomit_blue)
        setContentView(R.layout.com_weldedor_layout_activity_testing_tools)
        actionBar?.hide()

        // A new view model is created on each onCreate, and nothing here keeps it across the
        // activity being recreated.
        viewModel = TestingToolsViewModel(GetAvailableTools(DependencyContainer.testingToolsService.value))
        mainScope = CoroutineScope(CoroutineDispatchers().main.value)

        // This must come after setContentView, because binding finds the views with findViewById.
        bindViews()
        // The coroutine runs in mainScope, so cancelling the scope in onDestroy ends it.
        mainScope.launch { viewModel.observeViewModel(this@TestingToolsActivity) }
    }

    private fun bindViews() {
        binding = TestingToolsActivityBinding.bind(this).apply {
            toolbar.setNavigationAction {
                finishActivity()
            }
        }
    }

    override fun onDestroy() {
        // The view model is cleared and the scope cancelled before super.onDestroy, so the
        // observation started in onCreate stops while the activity is still being torn down.
        viewModel.onCleared()
        mainScope.cancel()
        super.onDestroy()
    }

    private fun finishActivity() {
        finish()
    }

    /**
     * The constructor is private, so instances come only from bind, which needs the layout to be
     * set already.
     */
    class TestingToolsActivityBinding private constructor(
        val toolbar: LoomitToolbar,
        val toolsContainer: LinearLayout
    ) {
        companion object {
            fun bind(activity: TestingToolsActivity): TestingToolsActivityBinding {
                return TestingToolsActivityBinding(
                    activity.findViewById(R.id.toolbar),
                    activity.findViewById(R.id.toolsContainer)
                )
            }
        }
    }

    companion object {
        /**
         * Logs first, then starts the screen with an explicit intent from the given context.
         */
        fun launch(context: Context) {
            XMediatorLogger.info(Category.getDebuggingSuite()) { logCreatingMessage() }
            context.startActivity(Intent(context, TestingToolsActivity::class.java))
        }
    }
}

/**
 * This is declared at file level so the companion's launch can call it without an activity
 * instance.
 */
private fun logCreatingMessage() = "Creating TestingToolsActivity..."
