/*
 * Hosts an mpv handle in an Android view. initialize creates and configures the handle, then adds
 * a SurfaceView or TextureView child whose callbacks attach the surface and report its size. The
 * playback helpers send through the handle and do nothing while it is null. Detaching from the
 * window hands the handle to a worker thread to close.
 */
package io.github.solrivo.libmpvkt.view

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.widget.FrameLayout
import io.github.solrivo.libmpvkt.LoadFileMode
import io.github.solrivo.libmpvkt.Mpv
import io.github.solrivo.libmpvkt.MpvCommand
import io.github.solrivo.libmpvkt.SeekMode
import io.github.solrivo.libmpvkt.SeekPrecision
import io.github.solrivo.libmpvkt.getOrThrow
import kotlin.concurrent.thread

/** Closes the handle on a worker thread, as mpv's shutdown blocks. */
public fun Mpv.closeInBackground() {
    // Runs close on a new thread named mpv-close, so the caller, such as the UI thread, does not
    // wait.
    thread(name = "mpv-close") { close() }
}

/**
 * A view that owns an [Mpv] handle and renders its video into a SurfaceView or a TextureView
 * child, as [MpvOptions.surfaceType] asks. The handle is closed when the view leaves the window.
 */
public class MpvView(context: Context) : FrameLayout(context) {
    /** The handle, from [initialize] until the view is detached. */
    public var mpv: Mpv? = null
        private set

    public fun initialize(options: MpvOptions) {
        val mpv = Mpv.create(context.applicationContext)
        // If any step throws, the partly configured handle is closed and the error rethrown, so
        // mpv stays null and no child is added.
        try {
            options.applyTo(mpv)
            mpv.setString("vo", "gpu")
            mpv.setString("gpu-context", "android")
            mpv.initialize().getOrThrow()
        } catch (error: Throwable) {
            mpv.close()
            throw error
        }
        this.mpv = mpv
        // The child is added only after the handle is stored, and its callbacks capture this same
        // handle.
        addView(if (options.surfaceType == SurfaceType.Texture) textureChild(mpv) else surfaceChild(mpv))
    }

    public fun playFile(url: String, mode: LoadFileMode) {
        mpv?.command(MpvCommand.build("loadfile", url, mode))
    }

    public fun seek(target: Double, mode: SeekMode, precision: SeekPrecision) {
        // The flags argument joins mode and precision with a plus; for example, Relative and
        // Keyframes give relative+keyframes.
        mpv?.command(MpvCommand.build("seek", target, mode.mpvName + "+" + precision.mpvName))
    }

    public fun setPaused(paused: Boolean) {
        mpv?.setString("pause", if (paused) "yes" else "no")
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mpv?.closeInBackground()
        // Cleared after closing, so the helpers above become no-ops on a detached view.
        mpv = null
    }

    private fun surfaceChild(mpv: Mpv) = SurfaceView(context).apply {
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) = mpv.attachSurface(holder.surface)
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                mpv.setString("android-surface-size", "${width}x$height")
            }
            override fun surfaceDestroyed(holder: SurfaceHolder) = mpv.attachSurface(null)
        })
    }

    private fun textureChild(mpv: Mpv) = TextureView(context).apply {
        surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
                mpv.attachSurface(Surface(texture))
                mpv.setString("android-surface-size", "${width}x$height")
            }
            override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
                mpv.setString("android-surface-size", "${width}x$height")
            }
            override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                mpv.attachSurface(null)
                // Returning true tells TextureView to release the SurfaceTexture itself once mpv
                // has been detached from the surface.
                return true
            }
            override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
        }
    }
}
