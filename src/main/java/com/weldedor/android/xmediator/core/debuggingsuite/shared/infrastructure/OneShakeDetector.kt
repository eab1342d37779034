/*
 * Watches the accelerometer for a shake and then shows a floating launch button over the activity
 * that resumed most recently. The constructor registers lifecycle callbacks that keep a weak
 * reference to that activity, and start seeds the reference and registers a sensor listener. When
 * a shake is seen, the debugging suite is marked opened. The repository's Loomit scope check then
 * picks one of two buttons, and tapping the button starts the matching suite activity through the
 * application context.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure

import android.app.Activity
import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import com.drabenex.xmediator.core.R
import com.drabenex.xmediator.core.di.DependencyContainer
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.debuggingsuite.loomit.main.view.LoomitDebuggingSuiteActivity
import com.weldedor.android.xmediator.core.debuggingsuite.main.view.DebuggingSuiteActivity
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.GestureDetector
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.repository.DebuggingSuiteRepository
import com.weldedor.android.xmediator.core.debuggingsuite.shared.view.FloatingButton
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.sqrt

internal class OneShakeDetector(
    private val application: Application,
    private val debuggingSuiteRepository: DebuggingSuiteRepository
) : GestureDetector {

    /**
     * The reference is weak, so a finished activity can still be collected. Once it is, get()
     * returns null and a shake shows nothing.
     */
    private var activityReference: WeakReference<Activity> = WeakReference(null)

    init {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // This runs for every activity in the app, so the button follows whichever screen is
            // in front. It also replaces the reference that was passed to start.
            override fun onActivityResumed(activity: Activity) {
                activityReference = WeakReference(activity)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /**
     * Each call registers a new listener with its own lastX and lastMagnitude, so calls do not
     * share shake state.
     */
    override fun start(activityWeakReference: WeakReference<Activity>) {
        XMediatorLogger.info(Category.getDebuggingSuite()) { logGestureDetectionInitialized() }
        activityReference = activityWeakReference
        val sensorManager = application.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        var lastX = 0
        // The starting value is Earth gravity, which is below the 30 threshold. The first strong
        // reading can therefore only be recorded and can never trigger a shake.
        var lastMagnitude = SensorManager.GRAVITY_EARTH
        sensorManager.registerListener(object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent?) {
                event?.let {
                    val x = it.values[0]
                    val y = it.values[1]
                    val z = it.values[2]
                    // This gives the sign of x: 1 for positive and -1 for negative. At x = 0 the
                    // division gives NaN, and toInt() turns that into 0.
                    val currentX = (x / abs(x)).toInt()
                    // This is the length of the acceleration vector, which is about Earth gravity
                    // at rest. For example, (20, 20, 10) gives sqrt(900) = 30, which is not above
                    // the threshold.
                    val currentMagnitude = sqrt((x * x + y * y + z * z))
                    // Two strong accelerations in a row with opposite x direction count as a shake
                    if (currentMagnitude > 30 && lastMagnitude > 30 && currentX != lastX) {
                        onShakeDetected()
                    }
                    // Only strong readings are stored, so weaker readings between two strong ones
                    // are skipped, and lastMagnitude stays above 30 once it is set. Example: x = 5
                    // at magnitude 35 stores lastX = 1. A later reading with x = -4 at magnitude
                    // 32 then triggers, because -1 differs from 1.
                    if (currentMagnitude > 30) {
                        lastX = currentX
                        lastMagnitude = currentMagnitude
                    }
                }
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }, sensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    private fun onShakeDetected() {
        XMediatorLogger.debug(Category.getDebuggingSuite()) { logGestureDetected() }
        activityReference.get()?.let { showFloatingButton(it) }
    }

    private fun showFloatingButton(activity: Activity) {
        // The suite is marked opened on the container's repository before the injected repository
        // decides which button to show.
        DependencyContainer.debuggingSuiteRepository.value.init()
        DependencyContainer.debuggingSuiteRepository.value.setDebuggingSuiteOpened()
        if (debuggingSuiteRepository.isLoomitScope()) {
            showLoomitButton(activity)
        } else {
            showDebuggerButton(activity)
        }
    }

    private fun showDebuggerButton(activity: Activity) {
        // A new FloatingButton is created on every shake. The lambda runs when the button is
        // tapped.
        FloatingButton().showIn(activity, R.layout.com_weldedor_layout_button_debugger_x3m_launch) {
            launchDebuggingSuite()
        }
    }

    private fun launchDebuggingSuite() {
        DebuggingSuiteActivity.launch(application)
    }

    private fun showLoomitButton(activity: Activity) {
        FloatingButton().showIn(activity, R.layout.com_weldedor_layout_button_debugger_loomit_launch) {
            launchLoomitSuite()
        }
    }

    private fun launchLoomitSuite() {
        LoomitDebuggingSuiteActivity.launch(application)
    }

    private fun logGestureDetectionInitialized() = "Gesture detection initialized"

    private fun logGestureDetected() = "Gesture detected, attempting to show button..."
}
