package tv.soldefen.ui.detail

import android.view.KeyEvent as NativeKeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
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
import kotlinx.coroutines.delay
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.ui.shell.PosterStore
import tv.soldefen.ui.theme.accent
import tv.soldefen.ui.theme.focusRing
import tv.soldefen.ui.theme.ink
import tv.soldefen.ui.theme.paper
import tv.soldefen.ui.theme.signal
import tv.soldefen.ui.theme.tapOrHold

/**
 * Series detail page: poster + meta + overview on the left, horizontal list of
 * season cards on the right. D-pad up/down jumps between Watchlist and the row;
 * left/right navigates seasons. A tap on a season card opens it through [onOpen];
 * a long press marks the whole season as seen or unseen.
 */
@Composable
fun SeriesScreen(
    series: Metadata,
    seasons: List<Metadata>,
    watchlisted: Boolean,
    client: PlexClient,
    endpoint: ServerEndpoint,
    store: PosterStore,
    onWatchlistToggle: () -> Unit,
    onOpen: (Metadata) -> Unit,
    onBack: () -> Unit,
) {
    // Re-sync from `series` when the prop changes.
    var watchlistedState by remember(series.ratingKey, series.viewedLeafCount, series.leafCount) {
        // This is seeded from `watchlisted` and then flipped locally on toggle. Only a change in
        // ratingKey, viewedLeafCount or leafCount reseeds it, not a new `watchlisted` value on its
        // own.
        mutableStateOf(watchlisted)
    }
    var watchlistedPatched by remember(series.ratingKey, series.viewedLeafCount, series.leafCount) {
        // This starts true, so the back handler below is off until something sets it false.
        mutableStateOf(true)
    }
    var resumed by remember(series.ratingKey, series.viewedLeafCount, series.leafCount) {
        mutableStateOf(false)
    }

    // Map of season ratingKey → viewedLeafCount, bumped optimistically when a
    // season's "mark all seen" action fires. Lets the season card's badges
    // update without waiting for the server round-trip.
    val seasonViewOverrides = remember(series.ratingKey) { mutableStateMapOf<String, Int>() }

    // There is one requester per season position, rebuilt when the count or series changes. Cards
    // look theirs up by index with getOrNull, so a count mismatch yields null rather than an
    // exception.
    val seasonRequesters = remember(seasons.size, series.ratingKey) {
        List(seasons.size) { FocusRequester() }
    }

    // The handler is enabled only while `watchlistedPatched` is false. It consumes that back press
    // and sets the flag true, which disables the handler so the next press reaches other handlers.
    BackHandler(enabled = !watchlistedPatched) { watchlistedPatched = true }

    // The effect is keyed on `resumed` as well as the requester count. `resumed` is set before the
    // delay, so any run that sees it already true returns at once.
    LaunchedEffect(seasonRequesters.size, resumed) {
        if (resumed) return@LaunchedEffect
        resumed = true
        delay(120)
        // firstOrNull avoids a crash when there are no seasons. runCatching absorbs any failure of
        // requestFocus, such as the first card not yet being attached.
        seasonRequesters.firstOrNull()?.let { runCatching { it.requestFocus() } }
    }

    val watchlistFR = remember(series.ratingKey) { FocusRequester() }

    Box(Modifier.fillMaxSize().background(ink)) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 36.dp, bottom = 56.dp, start = 60.dp, end = 60.dp),
            horizontalArrangement = Arrangement.spacedBy(36.dp),
        ) {
            Column(
                modifier = Modifier.width(300.dp).fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Box(
                    modifier = Modifier
                        .size(width = 300.dp, height = 450.dp)
                        .clip(RoundedCornerShape(4.dp))
                ) {
                    RemoteImage(
                        store, series.ratingKey, series.thumb,
                        sources = client.thumbSources(endpoint, series.thumb),
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                // A plural "s" is added only above one, so both 0 and 1 read singular.
                Text(
                    "${seasons.size} saison${if (seasons.size > 1) "s" else ""} · ${series.leafCount} épisode${if (series.leafCount > 1) "s" else ""}",
                    modifier = Modifier.padding(top = 12.dp),
                    color = paper,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 17.sp,
                    softWrap = false,
                    maxLines = 1,
                )
                if (series.summary.isNotEmpty()) {
                    Text(
                        series.summary.compactSafe(),
                        modifier = Modifier.padding(top = 8.dp),
                        color = Color(4288324525L),
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 6,
                    )
                }
            }

            // ── RIGHT: watchlist + seasons ──
            Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        series.title,
                        modifier = Modifier.weight(1f),
                        color = paper,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.ExtraBold,
                        lineHeight = 34.sp,
                        letterSpacing = (-0.5).sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.width(16.dp))
                    var watchlistFR_remote = watchlistFR
                    WatchlistToggle(
                        active = watchlistedState,
                        focusRequester = watchlistFR_remote,
                        onClick = {
                            watchlistedState = !watchlistedState
                            onWatchlistToggle()
                        },
                    )
                }

                Spacer(Modifier.height(36.dp))

                Text(
                    "SAISONS",
                    modifier = Modifier.padding(bottom = 10.dp),
                    color = signal,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.ExtraBold,
                    lineHeight = 14.sp,
                    letterSpacing = 2.5.sp,
                    softWrap = false,
                    maxLines = 1,
                )

                // Seasons row.
                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    contentPadding = PaddingValues(end = 8.dp),
                ) {
                    itemsIndexed(
                        items = seasons,
                        key = { _, s -> s.ratingKey },
                    ) { i, season ->
                        val override = seasonViewOverrides[season.ratingKey]
                        // A local override wins over the server value until the series changes.
                        // For example, marking a 10-episode season seen shows 10 viewed before the
                        // server has answered.
                        val effective = if (override != null) {
                            season.copy(viewedLeafCount = override)
                        } else {
                            season
                        }
                        SeasonCard(
                            metadata = effective,
                            client = client,
                            endpoint = endpoint,
                            store = store,
                            requester = seasonRequesters.getOrNull(i),
                            onClick = { onOpen(season) },
                            onToggle = { seen ->
                                if (seen) {
                                    // The override is written before the network call so the badge
                                    // flips at once.
                                    seasonViewOverrides[season.ratingKey] = season.leafCount
                                    client.setSeen(endpoint, season.ratingKey)
                                } else {
                                    // Zero viewed clears both the "Reste" badge and the check
                                    // mark.
                                    seasonViewOverrides[season.ratingKey] = 0
                                    client.setUnseen(endpoint, season.ratingKey)
                                }
                            },
                        )
                    }
                }
            }
        }

        val watchlistUp  = remember(seasonRequesters.size) { FocusRequester() }
        val watchlistDown = remember(seasonRequesters.size) { FocusRequester() }

        BackJack(
            onBack = onBack,
            topFR = watchlistFR,
            bottomFR = seasonRequesters.firstOrNull(),
        )

        // Watchlist vertical wiring with the seasons row.
        LaunchedEffect(watchlistUp, watchlistDown) {
            // This reruns whenever the season count replaces these requesters, so the down target
            // follows the current first card. It passes null when there are no seasons.
            watchlistUp.captureFocusRequester(watchlistFR)
            watchlistDown.captureFocusRequester(seasonRequesters.firstOrNull())
        }
    }
}

@Composable
private fun SeasonCard(
    metadata: Metadata,
    client: PlexClient,
    endpoint: ServerEndpoint,
    store: PosterStore,
    requester: FocusRequester?,
    onClick: () -> Unit,
    onToggle: (Boolean) -> Unit,
) {
    val focused = remember { mutableStateOf(false) }
    // This is seeded once per season ratingKey. A later viewedLeafCount for the same season does
    // not reset it; the card's own long press moves it instead.
    val viewed = remember(metadata.ratingKey) { mutableStateOf(metadata.viewedLeafCount) }
    val hovered = remember { mutableStateOf(false) }

    // This is clamped so a viewed count above the episode total never goes negative. For example,
    // 10 episodes with 12 viewed gives 0, not -2.
    val unseen = (metadata.leafCount - viewed.value).coerceAtLeast(0)
    // Long press marks the whole season seen if anything is left, otherwise unseen.
    val handleLongPress: () -> Unit = { if (unseen > 0) { viewed.value = metadata.leafCount; onToggle(true) } else { viewed.value = 0; onToggle(false) } }
    val handleClick: () -> Unit = { onClick() }

    Column(
        modifier = Modifier
            .width(100.dp)
            .then(
                if (requester != null) Modifier.focusRequester(requester) else Modifier
            )
            .onFocusChanged { focused.value = it.isFocused }
            .tapOrHold(handleClick, handleLongPress)
            .onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // This branch must stay ahead of the Enter branch, because a DPAD_CENTER press
                // also matches Key.DirectionCenter. Only a key-down whose auto-repeat count has
                // reached eight gets here, which is how a held centre button becomes the
                // long-press toggle.
                when {
                    e.nativeKeyEvent.keyCode == NativeKeyEvent.KEYCODE_DPAD_CENTER &&
                        e.nativeKeyEvent.repeatCount >= 8 -> {
                        hovered.value = true
                        if (unseen > 0) { viewed.value = metadata.leafCount; onToggle(true) }
                        else { viewed.value = 0; onToggle(false) }
                        true
                    }
                    // Returning true consumes the key so it is not handled again further down the
                    // chain.
                    e.key == Key.Enter || e.key == Key.NumPadEnter || e.key == Key.DirectionCenter -> {
                        hovered.value = true
                        onClick(); true
                    }
                    else -> false
                }
            }
            .focusable(),
    ) {
        Box(
            modifier = Modifier
                .size(width = 100.dp, height = 150.dp)
                .clip(RoundedCornerShape(4.dp)),
        ) {
            RemoteImage(
                store, metadata.ratingKey, metadata.thumb,
                client.thumbSources(endpoint, metadata.thumb),
                Modifier.fillMaxSize(),
            )
            // The badge shows only for a partly watched season. For example, 10 episodes with 3
            // viewed reads "Reste 7"; it is hidden at 0 viewed and when everything is viewed.
            if (unseen > 0 && viewed.value > 0) {
                Text(
                    "Reste $unseen",
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp)
                        .background(signal.copy(alpha = 0.9f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 5.dp, vertical = 0.dp),
                    color = ink,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 12.sp,
                )
            }
            // The `leafCount > 0` guard stops an empty season from showing the check, since 0 >=
            // 0. This badge and "Reste" share TopEnd but never show together.
            if (metadata.leafCount > 0 && viewed.value >= metadata.leafCount) {
                Text(
                    "✓",
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp)
                        .background(accent.copy(alpha = 0.9f), RoundedCornerShape(50))
                        .padding(horizontal = 6.dp),
                    color = ink,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 14.sp,
                )
            }
            if (focused.value) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .border(3.dp, focusRing, RoundedCornerShape(4.dp)),
                )
            }
        }
        Text(
            text = when {
                // A positive index wins over the title. An index of zero or less with a blank
                // title is labelled "Spéciaux".
                metadata.index > 0 -> "Saison ${metadata.index}"
                metadata.title.isNotBlank() -> metadata.title
                else -> "Spéciaux"
            },
            modifier = Modifier.padding(top = 4.dp),
            color = if (focused.value) accent else paper,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 15.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The episode line is omitted for seasons with no episodes.
        if (metadata.leafCount > 0) {
            Text(
                if (metadata.leafCount == 1) "1 épisode" else "${metadata.leafCount} épisodes",
                color = Color(0xFF9AA3AD),
                fontSize = 11.sp,
                lineHeight = 13.sp,
                maxLines = 1,
            )
        }
    }
}
