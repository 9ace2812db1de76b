package tv.soldefen.ui.detail

import androidx.compose.foundation.border
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceIn
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.ui.shell.PosterStore
import tv.soldefen.ui.theme.Accent
import tv.soldefen.ui.theme.FocusRing
import tv.soldefen.ui.theme.Paper
import tv.soldefen.ui.theme.tapOrHold

/**
 * One episode row. The caller may pass a requester to move focus here. onWatchedChanged gets the
 * new value after the local flip, so the screen changes before any server reply.
 */
@Composable
private fun EpisodeRow(
    episode: Metadata,
    client: PlexClient,
    endpoint: ServerEndpoint,
    store: PosterStore?,
    requester: FocusRequester?,
    onClick: () -> Unit,
    onWatchedChanged: (watched: Boolean) -> Unit,
) {
    // Drives both the focus ring and the title colour.
    var rowFocused by remember { mutableStateOf(false) }
    // Vu : état local, initialisé depuis le serveur (viewCount) et réinitialisé quand ratingKey change.
    var seen by remember(episode.ratingKey) { mutableStateOf(episode.viewCount > 0) }
    // Set on the first long-press KeyDown so repeated long-press KeyDowns during the same hold
    // toggle only once. Cleared on KeyUp.
    var held by remember { mutableStateOf(false) }
    // Watched episodes never show a bar, even with a saved offset. For example, an offset of
    // 600000 over a duration of 2400000 gives 0.25, a quarter-width bar. Zero duration yields 0
    // instead of dividing by zero.
    val progress = if (!seen && episode.viewOffset > 0L && episode.duration > 0L)
        (episode.viewOffset.toFloat() / episode.duration).coerceIn(0f, 1f) else 0f
    val dur = MovieFacts.duration(episode.duration)

    // Ligne large : miniature 16:9 à gauche, infos à droite, anneau de focus et fond arrondi.
    val rowModifier = Modifier
        .fillMaxWidth()
        .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
        .onFocusChanged { rowFocused = it.isFocused }
        // Tap = lecture ; appui long = bascule Vu (miroir géré sur le `when` clavier plus bas).
        .tapOrHold(
            onTap = { onClick() },
            onLongPress = {
                seen = !seen
                onWatchedChanged(seen)
            },
        )
        .onPreviewKeyEvent { e ->
            val select = e.key == Key.DirectionCenter || e.key == Key.Enter
            // Unhandled keys return false so D-pad moves still reach focus navigation.
            when {
                // Appui long confirmé : Vu bascule, et le KeyUp suivant ne déclenche pas la lecture.
                select && e.type == KeyEventType.KeyDown && e.nativeKeyEvent.isLongPress && !held -> {
                    held = true
                    seen = !seen
                    onWatchedChanged(seen)
                    true
                }
                // Lecture sur le relâchement, sauf si l'appui long vient de s'activer.
                select && e.type == KeyEventType.KeyUp -> {
                    // Read before clearing so the release that ends a long press is consumed
                    // without starting playback.
                    val wasHeld = held
                    held = false
                    if (!wasHeld) onClick()
                    true
                }
                else -> false
            }
        }
        .focusable()
        .border(2.dp, if (rowFocused) FocusRing else Color.Transparent, RoundedCornerShape(6.dp))
        .background(Color(0xCC1C2128), RoundedCornerShape(6.dp))
        .padding(6.dp)

    Row(
        modifier = rowModifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            // Miniature 16:9 ; le Box porte la barre de progression par-dessus l'image.
            modifier = Modifier
                .size(width = 150.dp, height = 84.dp)
                .clip(RoundedCornerShape(4.dp)),
        ) {
            RemoteImage(store, episode.ratingKey, episode.thumb, client.wideSources(endpoint, episode.thumb), Modifier.fillMaxSize())
            // Barre fine (4 dp) en bas de la miniature : épisode commencé mais pas fini.
            if (progress > 0f) {
                // The dark full-width track is drawn first and the accent fill is drawn over it.
                // Later Box children paint on top.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomStart)
                        .height(4.dp)
                        .background(Color.Black.copy(alpha = 0.6f)),
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth(progress)
                        .align(Alignment.BottomStart)
                        .height(4.dp)
                        .background(Accent),
                )
            }
        }
        // Takes the width left between the fixed 150 dp thumbnail and the "Vu" label, so long
        // titles ellipsize instead of pushing the label out.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = (if (episode.index > 0) "E${episode.index}  ·  " else "") + episode.title,
                color = if (rowFocused) Accent else Paper,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Skipped when blank so its top padding leaves no empty gap.
            if (dur.isNotBlank()) {
                Text(
                    text = dur,
                    modifier = Modifier.padding(top = 2.dp),
                    color = Color(0xFF9AA3AD),
                    fontSize = 12.sp,
                )
            }
            if (episode.summary.isNotBlank()) {
                Text(
                    text = episode.summary,
                    modifier = Modifier.padding(top = 3.dp),
                    color = Color(0xFFD5DBE2),
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Follows local state, so the label flips the moment a toggle happens.
        if (seen) {
            // Indicateur « vu » à droite.
            Text(
                text = "Vu",
                modifier = Modifier.padding(end = 6.dp),
                color = Accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
