package io.github.solrivo.libmpvkt

/**
 * A typed command-node helper: builds the single [MpvNode] for a command,
 * either positionally ([of]) or by named arguments ([named]).
 *
 * A positional command is an [MpvNode.Arr] of arguments; a named command is an
 * [MpvNode.Dict] holding the command `name` and its named arguments.
 */
public class MpvCommand(private val node: MpvNode) {

    /** Positional arguments as a command-node (`MpvNode.Arr`). */
    public constructor(args: List<MpvNode>) : this(MpvNode.Arr(args))

    /** The command as the single root [MpvNode]. */
    public fun toNode(): MpvNode = node

    /** The positional argument nodes, if this is a positional command; empty for named. */
    public val args: List<MpvNode> get() = (node as? MpvNode.Arr)?.values ?: emptyList()

    /**
     * A named command has no Arr, so it prints the whole Dict node.
     */
    override fun toString(): String =
        "MpvCommand(${(node as? MpvNode.Arr)?.values?.joinToString(" ") ?: node})"

    public companion object {

        // ── positional (variadic convenience) ─────────────────────────────────

        /** A positional command of plain strings. */
        public fun of(vararg args: String): MpvCommand = MpvCommand(args.map { MpvNode.Str(it) })

        // ── named (variadic convenience) ──────────────────────────────────────

        /** A named command: the command name, then its non-null named arguments as a node map. */
        public fun named(name: String, vararg args: Pair<String, Any?>): MpvCommand = MpvCommand(
            MpvNode.Dict(
                buildMap {
                    // "name" is put first, so an argument also called "name" replaces the command
                    // name.
                    put("name", MpvNode.Str(name))
                    // A null value leaves its key out rather than storing a null node.
                    args.forEach { (k, v) -> if (v != null) put(k, MpvNode.of(v)) }
                },
            ),
        )

        // ── @PublishedApi implementation ──

        /**
         * Builds a positional command from possibly-null parts, omitting a trailing run
         * of nulls. A null anywhere before that trailing run is rejected: in a positional
         * command an omitted middle argument would shift every later argument. Use
         * [buildNamed] for that.
         */
        @PublishedApi internal fun build(vararg parts: Any?): MpvCommand {
            // E.g. (a, b, null, null) gives end 2 and keeps [a, b]; (a, null, b) gives end 3, so
            // the null at 1 is rejected. All nulls give end 0 and an empty command.
            val end = parts.indexOfLast { it != null } + 1 // drop only the trailing-null run
            require(parts.take(end).all { it != null }) {
                "null in the middle of ${parts.toList()}; use buildNamed"
            }
            return MpvCommand(parts.take(end).map { MpvNode.of(it) })
        }

        /** Builds a named command from possibly-null values, omitting a trailing run of nulls. */
        @PublishedApi internal fun buildNamed(name: String, vararg args: Pair<String, Any?>): MpvCommand {
            val end = args.indexOfLast { it.second != null } + 1
            // With no gap, names are dropped and values go by position after the command name,
            // e.g. ("seek", "target" to 5, "flags" to null) becomes [seek, 5].
            return if (args.take(end).all { it.second != null }) {
                MpvCommand(listOf(MpvNode.Str(name)) + args.take(end).map { MpvNode.of(it.second) })
            } else {
                // named skips every null, so the gap is left out without shifting later arguments.
                named(name, *args) // a null before the trailing run goes through the named dict
            }
        }
    }
}
