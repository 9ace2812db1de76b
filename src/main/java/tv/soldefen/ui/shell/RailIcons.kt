/*
 * Turns a rail entry into an icon kind plus a short tag, then paints each kind as stroked vector
 * shapes. railLook checks the home and search ids first. It then scans title words for a keyword,
 * after folding away accents and case, and falls back to a folder with a tag built from the whole
 * title. drawRailIcon paints the resulting kind inside the current DrawScope size.
 */
package tv.soldefen.ui.shell

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import java.text.Normalizer
import java.util.Locale

/**
 * Keyword stems in plain lowercase; each matches the stem itself or its plural with a trailing s,
 * tried in list order.
 */
private val keywords = listOf(
    "film" to RailIconKind.MOVIE,
    "serie" to RailIconKind.TV,
    "spectacle" to RailIconKind.MIC,
)

/**
 * Decomposes to NFD and drops nonspacing marks, so Séries folds to series before comparison.
 */
private fun fold(text: String): String =
    Normalizer.normalize(text, Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "")
        .lowercase(Locale.ROOT)

/**
 * Joins the words, keeps letters and digits, and uppercases the first three: Docs perso gives DOC,
 * and an empty list gives an empty tag.
 */
private fun tagOf(words: List<String>): String =
    words.joinToString("").filter { it.isLetterOrDigit() }.take(3).uppercase(Locale.ROOT)

/**
 * Règle d'icône du rail :
 * accueil → maison · « films » → pellicule · « séries » → écran ·
 * « spectacles » → micro · tout le reste → dossier + tag trigramme.
 * Priorité au préfixe (`Films 4K` → pellicule), repli sur un mot suivant
 * (`VF - Spectacles` → micro). Recherche → glyphe dédié.
 */
fun railLook(entry: RailEntry): RailLook {
    // Home is recognized by id or by type, search only by id; both carry an empty tag.
    if (entry.id == "home" || entry.type == "home") return RailLook(RailIconKind.HOME, "")
    if (entry.id == "search") return RailLook(RailIconKind.SEARCH, "")
    // Words are whitespace-separated pieces, so a lone dash stays a word, but its letter-only stem
    // is empty and matches nothing.
    val words = entry.title.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
    words.forEachIndexed { i, word ->
        val stem = fold(word).filter { it.isLetter() }
        // The first matching word wins, and the tag uses only the words after it: Films 4K gives
        // MOVIE with tag 4K, while VF - Spectacles gives MIC with an empty tag.
        keywords.firstOrNull { stem == it.first || stem == it.first + "s" }?.let { k ->
            return RailLook(k.second, tagOf(words.drop(i + 1)))
        }
    }
    // When no word holds a keyword, the entry gets a folder tagged from its whole title.
    return RailLook(RailIconKind.FOLDER, tagOf(words))
}

/**
 * Coordinates are fractions of the draw area, so the icon scales with its size; the stroke width
 * is 8.5 percent of the smaller side.
 */
fun DrawScope.drawRailIcon(kind: RailIconKind, color: Color) {
    val w = size.width
    val h = size.height
    val stroke = Stroke(width = size.minDimension * 0.085f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    fun p(fx: Float, fy: Float) = Offset(fx * w, fy * h)
    when (kind) {
        RailIconKind.HOME -> {
            drawPath(
                Path().apply {
                    moveTo(w * 0.12f, h * 0.5f); lineTo(w * 0.5f, h * 0.16f); lineTo(w * 0.88f, h * 0.5f)
                },
                color,
                style = stroke,
            )
            drawPath(
                Path().apply {
                    moveTo(w * 0.24f, h * 0.44f); lineTo(w * 0.24f, h * 0.84f)
                    lineTo(w * 0.76f, h * 0.84f); lineTo(w * 0.76f, h * 0.44f)
                },
                color,
                style = stroke,
            )
            drawLine(color, p(0.5f, 0.84f), p(0.5f, 0.62f), strokeWidth = stroke.width, cap = StrokeCap.Round)
        }
        RailIconKind.MOVIE -> {
            drawRoundRect(color, p(0.14f, 0.4f), Size(w * 0.72f, h * 0.44f), CornerRadius(w * 0.05f), style = stroke)
            drawRoundRect(color, p(0.14f, 0.18f), Size(w * 0.72f, h * 0.18f), CornerRadius(w * 0.05f), style = stroke)
            listOf(0.38f, 0.58f, 0.78f).forEach { x ->
                drawLine(color, p(x, 0.18f), p(x - 0.1f, 0.36f), strokeWidth = stroke.width, cap = StrokeCap.Round)
            }
        }
        RailIconKind.TV -> {
            drawRoundRect(color, p(0.12f, 0.3f), Size(w * 0.76f, h * 0.54f), CornerRadius(w * 0.08f), style = stroke)
            drawLine(color, p(0.5f, 0.3f), p(0.34f, 0.14f), strokeWidth = stroke.width, cap = StrokeCap.Round)
            drawLine(color, p(0.5f, 0.3f), p(0.66f, 0.14f), strokeWidth = stroke.width, cap = StrokeCap.Round)
        }
        RailIconKind.MIC -> {
            drawRoundRect(color, p(0.38f, 0.1f), Size(w * 0.24f, h * 0.4f), CornerRadius(w * 0.12f), style = stroke)
            // A 180 degree sweep from 0 draws the lower half circle under the capsule, whose
            // bottom at 0.28 + 0.5 = 0.78 meets the stand.
            drawArc(color, 0f, 180f, useCenter = false, topLeft = p(0.25f, 0.28f), size = Size(w * 0.5f, h * 0.5f), style = stroke)
            drawLine(color, p(0.5f, 0.78f), p(0.5f, 0.9f), strokeWidth = stroke.width, cap = StrokeCap.Round)
            drawLine(color, p(0.36f, 0.9f), p(0.64f, 0.9f), strokeWidth = stroke.width, cap = StrokeCap.Round)
        }
        RailIconKind.SEARCH -> {
            drawCircle(color, radius = w * 0.26f, center = p(0.44f, 0.44f), style = stroke)
            drawLine(color, p(0.64f, 0.64f), p(0.86f, 0.86f), strokeWidth = stroke.width, cap = StrokeCap.Round)
        }
        RailIconKind.FOLDER -> {
            drawPath(
                Path().apply {
                    moveTo(w * 0.12f, h * 0.24f); lineTo(w * 0.4f, h * 0.24f); lineTo(w * 0.48f, h * 0.36f)
                    lineTo(w * 0.88f, h * 0.36f); lineTo(w * 0.88f, h * 0.8f); lineTo(w * 0.12f, h * 0.8f); close()
                },
                color,
                style = stroke,
            )
        }
    }
}
