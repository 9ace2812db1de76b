package io.github.solrivo.libmpvkt

/**
 * Bidirectional conversion between a Kotlin domain value [T] and a libmpv
 * [MpvNode].
 */
public interface MpvCodec<T> {
    /**
     * The result should be a node that decode accepts, so values round-trip.
     */
    public fun encode(value: T): MpvNode

    /**
     * Decodes [node] into [T]. An implementation should report a node that does not
     * hold the expected shape via [mismatch].
     */
    public fun decode(node: MpvNode): T
}
