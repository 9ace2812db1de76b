package tv.soldefen.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.Normalizer
import tv.soldefen.plex.model.Metadata
import tv.soldefen.ui.theme.Muted
import tv.soldefen.ui.theme.accent
import tv.soldefen.ui.theme.isTablet
import tv.soldefen.ui.theme.paper
import tv.soldefen.ui.theme.tap

/** Recherche de l'app — onglet dédié, par titre, insensible aux accents. */

private const val MIN_LETTERS = 3

/** Pliage : minuscules, sans accents ("Élysée" → "elysee") — NFD puis on retire les marques. */
private fun fold(text: String): String =
    Normalizer.normalize(text, Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "")
        .lowercase()

/**
 * Correspondance sur les titres. Classée : qui COMMENCE par la requête d'abord, puis un mot du
 * titre qui commence par, puis contient, puis tous les mots de la requête ("mad max" trouve
 * "Mad Max Fury Road"). Tableau plafonné — rendu par `items(results)`, composé à la demande.
 */
internal fun searchTitles(catalog: List<Metadata>, query: String): List<Metadata> {
    val q = fold(query).trim()
    // Letters are counted after folding and trimming. "  é " becomes "e", which is one letter, so
    // no results.
    if (q.length < MIN_LETTERS) return emptyList()
    val words = q.split(Regex("\\s+")).filter { it.isNotBlank() }
    val scored = ArrayList<Pair<Int, Metadata>>()
    for (m in catalog) {
        val t = fold(m.title)
        val tier = when {
            t.startsWith(q) -> 0
            // After folding, any run of characters other than a-z and 0-9 separates words.
            // "Spider-Man" therefore has a word starting with "man".
            t.split(Regex("[^a-z0-9]+")).any { it.startsWith(q) } -> 1
            t.contains(q) -> 2
            // Only for queries of two or more words; a single word is already covered by tier 2.
            // "max mad" matches "Mad Max" here, in any order.
            words.size > 1 && words.all { t.contains(it) } -> 3
            else -> null
        }
        if (tier != null) scored.add(tier to m)
    }
    // Sort by tier first, then by folded title within a tier. The cap of 120 applies after
    // sorting, so the best tiers always survive it.
    return scored.sortedWith(compareBy({ it.first }, { fold(it.second.title) }))
        .map { it.second }
        .take(120)
}

@Composable
fun SearchScreen(
    catalog: List<Metadata>?,
    thumb: (Metadata) -> List<String>,
    posters: PosterStore,
    onOpen: (Metadata) -> Unit,
) {
    var query by remember { mutableStateOf("") }
    // Le champ prend le focus d'entrée et le clavier logiciel s'ouvre sans clic.
    val focus = remember { FocusRequester() }
    val keyboard = androidx.compose.ui.platform.LocalSoftwareKeyboardController.current
    LaunchedEffect(Unit) {
        // Laisse l'écran se composer avant de demander le focus et d'ouvrir le clavier.
        kotlinx.coroutines.delay(200)
        // requestFocus throws if the requester is not yet attached to the field. The failure is
        // ignored and the keyboard is still shown.
        runCatching { focus.requestFocus() }
        keyboard?.show()
    }
    // Aucun résultat tant que < 3 lettres.
    val results = if (catalog == null) emptyList() else searchTitles(catalog, query)
    // This must use the same fold and trim as searchTitles, or the status could say "Aucun
    // résultat." where the three-letter hint belongs.
    val letters = fold(query).trim().length
    val status = when {
        // A null catalog means the catalog is still loading, which is not the same as an empty
        // catalog.
        catalog == null -> "Chargement du catalogue…"
        letters < MIN_LETTERS -> "Tapez au moins 3 lettres."
        results.isEmpty() -> "Aucun résultat."
        results.size == 1 -> "1 résultat"
        else -> "${results.size} résultats"
    }
    val tablet = isTablet()
    Column(Modifier.fillMaxSize()) {
        Text("Recherche", color = paper, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Row(
            Modifier.padding(top = 8.dp, bottom = 6.dp)
                .then(if (tablet) Modifier.width(420.dp) else Modifier.fillMaxWidth())
                .background(Color(0xFF2A333C), RoundedCornerShape(6.dp))
                .padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f)) {
                // The placeholder sits in the same Box beneath the field and is shown only while
                // the query is empty.
                if (query.isEmpty()) Text("Titre ou partie du titre", color = Color(0xFF6F7A86), fontSize = 16.sp)
                BasicTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth().focusRequester(focus),
                    textStyle = TextStyle(color = paper, fontSize = 18.sp),
                    // Touche Rechercher du clavier → on le referme.
                    keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                        imeAction = androidx.compose.ui.text.input.ImeAction.Search
                    ),
                    keyboardActions = androidx.compose.foundation.text.KeyboardActions(
                        onSearch = { keyboard?.hide() }
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(accent),
                )
            }
            if (query.isNotEmpty())
                Text(
                    "Effacer",
                    Modifier.tap { query = "" }.padding(start = 12.dp, end = 0.dp, top = 4.dp, bottom = 4.dp),
                    color = accent, fontSize = 14.sp,
                )
        }
        Text(status, color = Muted, fontSize = 13.sp)
        // items(List) : seules les affiches à l'écran sont composées, et les
        // résultats sont déjà triés/plafonnés par searchTitles().
        LazyVerticalGrid(
            columns = GridCells.Adaptive(120.dp),
            modifier = Modifier.fillMaxSize().padding(top = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // LazyVerticalGrid throws on duplicate keys, so ratingKey must be unique within
            // results. It also keeps each poster's state while the list re-sorts.
            items(results, key = { it.ratingKey }) { m ->
                Poster(m, thumb, posters, null, true, { onOpen(m) })
            }
        }
    }
}
