/*
 * The accessibility service that carries out the technician's input. instance is set while the
 * service is connected and cleared when it goes, and each change tells ConectaApp. Taps and swipes
 * are dispatched as gestures, back and home are global actions, and text, backspace and enter act
 * on the input field that has focus.
 */
package br.com.ixtazo.conectapc

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Path
import android.os.Build
import android.os.Bundle
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/** Serviço de acessibilidade que injeta toques, gestos e texto. */
class ControlService : AccessibilityService() {

    override fun onServiceConnected() {
        instance = this
        ConectaApp.controlChanged()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        disconnected()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        disconnected()
        super.onDestroy()
    }

    private fun disconnected() {
        if (instance === this) instance = null
        ConectaApp.controlChanged()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    fun tap(x: Float, y: Float, ms: Long) = swipe(listOf(x to y), ms)

    fun swipe(path: List<Pair<Float, Float>>, ms: Long) {
        val stroke = Path()
        stroke.moveTo(path.first().first, path.first().second)
        for (point in path.drop(1)) stroke.lineTo(point.first, point.second)
        // O Android recusa gestos de duração zero ou acima do máximo.
        val duration = ms.coerceIn(1L, GestureDescription.getMaxGestureDuration())
        val gesture = GestureDescription.Builder()
            .addStroke(GestureDescription.StrokeDescription(stroke, 0, duration))
            .build()
        dispatchGesture(gesture, null, null)
    }

    fun back() = performGlobalAction(GLOBAL_ACTION_BACK)

    fun home() = performGlobalAction(GLOBAL_ACTION_HOME)

    fun typeText(text: String) = editFocused { it + text }

    fun backspace() = editFocused { it.dropLast(1) }

    fun enter() {
        val node = focusedField() ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            node.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.id)
        } else {
            editFocused { it + "\n" }
        }
    }

    private fun focusedField(): AccessibilityNodeInfo? =
        rootInActiveWindow?.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)?.takeIf { it.isEditable }

    private fun editFocused(change: (String) -> String) {
        val node = focusedField() ?: return
        val current = if (node.isShowingHintText) "" else node.text?.toString().orEmpty()
        val args = Bundle()
        args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, change(current))
        node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
    }

    companion object {
        @Volatile var instance: ControlService? = null
            private set
    }
}
