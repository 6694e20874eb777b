/*
 * Stand-in for the parts of Android's system side that Robolectric leaves out, used by the phone
 * stand-in: the screen-capture grant (a binder acting as the system's IMediaProjection, whose
 * stop plays Android ending the capture), the capture's ImageReader fed with the app's screen
 * (acquireLatestImage never returns under NATIVE graphics, so a shadow answers it from the frames
 * mirrored here), and a focused input field that ControlService's text reaches.
 */
package conectapc.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.media.Image
import android.media.ImageReader
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.view.Surface
import android.view.accessibility.AccessibilityNodeInfo
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAccessibilityNodeInfo
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/** The system's grant of screen capture: goes in the permission screen's result intent. */
class ProjectionGrant : Binder() {
    private val callbacks = CopyOnWriteArrayList<IMediaProjectionCallback>()
    private val projection = Proxy.newProxyInstance(
        IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java),
    ) { proxy, method, args ->
        when (method.name) {
            "asBinder" -> this
            "start", "registerCallback" -> callbacks.add(args[0] as IMediaProjectionCallback).let { null }
            "unregisterCallback" -> callbacks.remove(args[0]).let { null }
            "stop" -> stopCapture()
            "applyVirtualDisplayFlags" -> args[0]
            "canProjectVideo", "isValid" -> true
            "canProjectAudio", "canProjectSecureVideo" -> false
            "getTaskId" -> -1
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args[0]
            "toString" -> "IMediaProjection(stand-in)"
            else -> null
        }
    }

    override fun queryLocalInterface(descriptor: String): IInterface = projection as IInterface

    /** Android ending the capture: every registered callback hears onStop. */
    fun stopCapture() = callbacks.forEach { it.onStop() }.let { null }

    fun resultIntent(): Intent = Intent().putExtras(Bundle().apply {
        putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", this@ProjectionGrant)
    })
}

/** Feeds the capture's ImageReader with pictures of the screen. */
object ScreenMirror {
    @Volatile var reader: ImageReader? = null
    private var pending = 0

    /** Draws the picture into the reader the capture polls; false while there is none. */
    fun show(picture: Bitmap): Boolean {
        val target = reader ?: return false
        return try {
            val canvas = target.surface.lockHardwareCanvas()
            canvas.drawBitmap(picture, null, Rect(0, 0, target.width, target.height), null)
            target.surface.unlockCanvasAndPost(canvas)
            synchronized(this) { pending++ }
            true
        } catch (_: Exception) {
            false
        }
    }

    @Synchronized
    fun take(from: ImageReader): Boolean {
        if (reader !== from) { reader = from; pending = 0 }
        if (pending == 0) return false
        pending--
        return true
    }
}

/**
 * The NATIVE graphics ImageReader, as Robolectric's own shadow gives it on SDK 35 (no real static
 * initializer, the surface tied to its reader), plus acquireLatestImage answered from the mirror.
 */
@Implements(value = ImageReader::class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
class MirroredImageReader {
    @RealObject private lateinit var real: ImageReader

    @Implementation
    fun getSurface(): Surface {
        val surface = reflector(ImageReaderDirect::class.java, real).getSurface()
        val shadow = Shadow.extract<Any>(surface)
        shadow.javaClass.getDeclaredMethod("setContainerImageReader", ImageReader::class.java)
            .apply { isAccessible = true }.invoke(shadow, real)
        return surface
    }

    @Implementation
    fun acquireLatestImage(): Image? = if (ScreenMirror.take(real)) real.acquireNextImage() else null

    @ForType(ImageReader::class)
    interface ImageReaderDirect {
        @Direct
        fun getSurface(): Surface
    }

    companion object {
        @JvmStatic
        @Implementation
        fun __staticInitializer__() {}
    }
}

/** Lets findFocus answer on a node made by hand: the node itself, when it has focus. */
@Implements(AccessibilityNodeInfo::class)
class FocusedNode : ShadowAccessibilityNodeInfo() {
    @RealObject private lateinit var real: AccessibilityNodeInfo

    @Implementation
    fun findFocus(focus: Int): AccessibilityNodeInfo? = real.takeIf { it.isFocused }

    companion object {
        /** An editable field with input focus; onEdit hears each new text, onEnter each enter. */
        fun field(onEdit: (String) -> Unit, onEnter: () -> Unit): AccessibilityNodeInfo {
            val node = AccessibilityNodeInfo()
            node.isEditable = true
            node.isFocused = true
            node.isFocusable = true
            node.text = ""
            Shadow.extract<ShadowAccessibilityNodeInfo>(node).setOnPerformActionListener { action, args ->
                when (action) {
                    AccessibilityNodeInfo.ACTION_SET_TEXT -> {
                        val text = args?.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)?.toString().orEmpty()
                        node.text = text
                        onEdit(text)
                    }
                    AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.id -> onEnter()
                }
                true
            }
            return node
        }
    }
}
