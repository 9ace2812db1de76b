package io.github.solrivo.libmpvkt.view

import io.github.solrivo.libmpvkt.HwdecMode
import io.github.solrivo.libmpvkt.Mpv

/** Which Android view [MpvView] renders into. */
public enum class SurfaceType { Surface, Texture }

/** Settings of a new handle; null leaves mpv's own default. */
public class MpvOptions(
    public val surfaceType: SurfaceType = SurfaceType.Surface,
    public val hwdec: HwdecMode? = null,
    public val profile: String? = null,
) {
    /** Sets the options that must be in place before [Mpv.initialize]. */
    internal fun applyTo(mpv: Mpv) {
        hwdec?.let { mpv.setString("hwdec", it.mpvName) }
        profile?.let { mpv.setString("profile", it) }
    }
}
