package io.github.solrivo.libmpvkt

/** An error reported by libmpv: its negative `mpv_error` [code] and mpv's text for it. */
public class MpvException(public val code: Int, message: String) : RuntimeException(message)

/** The outcome of a libmpv call: a value, or the error libmpv reported. */
public sealed class MpvResult<out T> {
    public data class Ok<out T>(val value: T) : MpvResult<T>()
    public data class Err(val error: MpvException) : MpvResult<Nothing>()
}

public fun <T> MpvResult<T>.getOrNull(): T? = (this as? MpvResult.Ok)?.value

public fun <T> MpvResult<T>.getOrThrow(): T = when (this) {
    is MpvResult.Ok -> value
    is MpvResult.Err -> throw error
}
