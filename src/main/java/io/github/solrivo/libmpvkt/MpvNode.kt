package io.github.solrivo.libmpvkt

/**
 * A libmpv `mpv_node`: the tree of values that properties and commands exchange.
 * Scalar nodes print as mpv's own text form of the value.
 */
public sealed class MpvNode {
    public data object None : MpvNode() {
        override fun toString(): String = ""
    }

    public data class Flag(val value: Boolean) : MpvNode() {
        override fun toString(): String = if (value) "yes" else "no"
    }

    public data class Int64(val value: Long) : MpvNode() {
        override fun toString(): String = value.toString()
    }

    public data class Dbl(val value: Double) : MpvNode() {
        override fun toString(): String = value.toString()
    }

    public data class Str(val value: String) : MpvNode() {
        override fun toString(): String = value
    }

    public data class Arr(val values: List<MpvNode>) : MpvNode()

    public data class Dict(val values: Map<String, MpvNode>) : MpvNode()

    public companion object {
        /** The node for a Kotlin value: strings, numbers, flags, choices, lists and string-keyed maps. */
        public fun of(value: Any?): MpvNode = when (value) {
            null -> None
            is MpvNode -> value
            is String -> Str(value)
            is Boolean -> Flag(value)
            is Int, is Long, is Short, is Byte -> Int64((value as Number).toLong())
            is Number -> Dbl(value.toDouble())
            is MpvChoice -> Str(value.mpvName)
            is List<*> -> Arr(value.map { of(it) })
            is Map<*, *> -> Dict(value.entries.associate { (k, v) -> k as String to of(v) })
            else -> throw IllegalArgumentException("no mpv node for ${value::class.java.name}")
        }
    }
}

public fun asMap(node: MpvNode): Map<String, MpvNode>? = (node as? MpvNode.Dict)?.values

public fun asList(node: MpvNode): List<MpvNode>? = (node as? MpvNode.Arr)?.values

public fun asString(node: MpvNode): String? = (node as? MpvNode.Str)?.value

/** A double, or an integer node read as a double. */
public fun asDouble(node: MpvNode): Double? = when (node) {
    is MpvNode.Dbl -> node.value
    is MpvNode.Int64 -> node.value.toDouble()
    else -> null
}

/** Reports a node that does not hold the shape a codec expects. */
public fun mismatch(expected: String, node: MpvNode): Nothing =
    throw IllegalArgumentException("expected $expected, got $node")
