package tv.soldefen.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.soldefen.ui.theme.tap

/**
 * Tag de langue compact pour le sélecteur audio : « FR », « EN », « ES »… Vide si la piste
 * ne précise pas de langue exploitable (« und », « zxx », 1 lettre…). Les codes à 3 lettres
 * sont réduits à leurs 2 premières (« fra » → « FR ») ; les codes déjà 2 lettres passent
 * tels quels.
 */
fun langTag(code: String?): String {
    // Null becomes empty and any region suffix is dropped, so "fr-CA" gives "fr".
    val c = code?.trim()?.lowercase()?.substringBefore('-') ?: ""
    if (c.length < 2 || c == "und" || c == "zxx") return ""
    // Only the first two characters have to be letters, so "12" or "e1" gives an empty tag.
    if (!c.take(2).all { it.isLetter() }) return ""
    return c.take(2).uppercase()
}

/**
 * Panneau de choix de la piste audio, avec défilement automatique vers la ligne
 * [selected]. La ligne mise en avant ([selected]) et la piste active ([checked], ✓)
 * restent distinctes.
 */
@Composable
fun AudioMenu(
    labels: List<String>,
    selected: Int,
    checked: Int,
    modifier: Modifier = Modifier,
    title: String = "Piste audio",
    onSelect: (Int) -> Unit = {},
) {
    val state = rememberLazyListState()
    // Défile jusqu'à la piste mise en avant à l'ouverture et à chaque changement.
    LaunchedEffect(selected) {
        // An out-of-range index, such as -1 or one left over after the list shrank, skips the
        // scroll.
        if (selected in labels.indices) {
            // Keeps up to three rows above the highlighted one: selected 5 scrolls to item 2, and
            // selected 0 to 3 scroll to item 0.
            state.animateScrollToItem((selected - 3).coerceAtLeast(0))
        }
    }
    Column(
        modifier = modifier
            .widthIn(max = 420.dp)
            .fillMaxWidth(0.92f)
            .background(Color(0xF01C2128), RoundedCornerShape(10.dp))
            .border(1.dp, Color(0xFF3A4450), RoundedCornerShape(10.dp))
            .tap { /* absorbe les touches */ }
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = title,
            color = androidx.compose.ui.graphics.Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "Touchez une ligne pour la choisir",
            modifier = Modifier.padding(bottom = 4.dp),
            color = androidx.compose.ui.graphics.Color(0xFFC5CDD6),
            fontSize = 12.sp,
        )
        LazyColumn(
            modifier = Modifier.heightIn(max = 300.dp),
            state = state,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            items(labels.size) { i ->
                val focused = i == selected
                Text(
                    text = labels[i] + if (i == checked) "  ✓" else "",
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            Color(if (focused) 0xFF3DBEBF else 0xFF2A333C),
                            RoundedCornerShape(6.dp),
                        )
                        .tap { onSelect(i) }
                        .padding(horizontal = 12.dp, vertical = 11.dp),
                    color = if (focused) androidx.compose.ui.graphics.Color(0xFF121418)
                            else androidx.compose.ui.graphics.Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
