/*
 * Draws the cast portraits and the detail popups of a TV-style detail screen with Jetpack Compose.
 * CastRow lays out actor portraits in a horizontal list. Each portrait is drawn by Octagon, which
 * gets its picture from the shared PosterStore through loadedBitmap and shows initials until the
 * picture arrives. Clicking a portrait hands its CastEntry to the caller, which can then show
 * ActorDialog with that person's info; ActorDialog draws each credited work with WorkTile.
 * ActorDialog and SummaryDialog share one overlay pattern: they take focus on first composition,
 * swallow directional and confirm keys, and turn Up/Down presses into 200-pixel scrolls of their
 * text column.
 */
package tv.soldefen.ui.detail

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import tv.soldefen.plex.PersonInfo
import tv.soldefen.plex.PersonWork
import tv.soldefen.plex.model.RoleItem
import tv.soldefen.ui.shell.PosterStore
import tv.soldefen.ui.theme.accent
import tv.soldefen.ui.theme.focusRing
import tv.soldefen.ui.theme.paper
import tv.soldefen.ui.theme.panel
import tv.soldefen.ui.theme.signal
import tv.soldefen.ui.theme.tap

/**
 * Splits on spaces and hyphens, drops blank pieces, and keeps the upper-cased first character of
 * at most two pieces. "Jean-Luc Picard" gives "JL", a single word gives one letter, and an empty
 * or blank name gives "?".
 */
private fun initials(name: String): String =
    name.split(' ', '-').filter { it.isNotBlank() }.take(2)
        .joinToString("") { it.first().uppercase() }.ifBlank { "?" }

/**
 * Returns the image for [path] from [store] right away if it is already
 * there, and fills it in once [store] has loaded it from [urls].
 */
@Composable
private fun loadedBitmap(
    store: PosterStore,
    cacheKey: String,
    path: String,
    urls: List<String>,
): Bitmap? {
    // Keyed on both cacheKey and path, so a different image resets the state. A blank path starts
    // null and stays null, so the caller shows its fallback.
    val bitmap = remember(cacheKey, path) { mutableStateOf(if (path.isBlank()) null else store.peek(cacheKey, path)) }
    // Reruns only when the key or path changes, and is cancelled if the composable leaves the
    // screen. The callback writes into the remembered state, which recomposes the caller with the
    // loaded bitmap. urls is not a key, so a new url list for the same path starts no new load.
    LaunchedEffect(cacheKey, path) {
        // Nothing is loaded without a path or without at least one url to fetch from.
        if (path.isNotBlank() && urls.isNotEmpty()) store.load(cacheKey, path, urls) { bitmap.value = it }
    }
    return bitmap.value
}

/**
 * Draws a role's portrait at sizeDp square, clipped to OctagonShape. It shows the store's image
 * cropped to fill or, until one is available, the name's initials at a third of the size in sp (90
 * gives 30sp). focused only adds a 4dp ring; it does not take focus itself.
 */
@Composable
internal fun Octagon(item: RoleItem, sizeDp: Int, store: PosterStore, thumbs: (String) -> List<String>, focused: Boolean) {
    // The tag is part of the key so roles sharing an id don't share a cache slot.
    val bitmap = loadedBitmap(
        store, cacheKey = "role-${item.id}-${item.tag.hashCode()}",
        path = item.thumb, urls = thumbs(item.thumb),
    )
    Box(Modifier.size(sizeDp.dp).clip(OctagonShape).background(panel), contentAlignment = Alignment.Center) {
        if (bitmap != null) Image(bitmap.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else Text(initials(item.tag), color = accent, fontSize = (sizeDp / 3).sp, fontWeight = FontWeight.Bold)
        // The ring is a separate full-size box composed after the content, so it is drawn above
        // the image or initials.
        if (focused) Box(Modifier.fillMaxSize().border(4.dp, focusRing, OctagonShape))
    }
}

/** "DISTRIBUTION" octagon row for the movie detail header. Tap a face to
 *  open that actor's popup (bio + known works). [requester] is attached
 *  to the last focused face (the first one at start) so the caller can
 *  move focus into this row. */
@Composable
fun CastRow(
    cast: List<CastEntry>,
    posters: PosterStore,
    thumbs: (String) -> List<String>,
    requester: FocusRequester,
    onOpen: (CastEntry) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Index of the face that holds requester. It resets to 0 whenever a new cast list is passed,
    // so focus enters at the first face.
    val focusIndex = remember(cast) { mutableIntStateOf(0) }
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("DISTRIBUTION", color = Color(0xFF9AA3AD), fontSize = 11.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 4.dp))
        // A single requester follows the focused octagon, so focus returns
        // to it. Selecting with OK opens that actor's popup.
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The key combines position, id and tag, so repeated roles still get unique keys as
            // LazyRow requires. An empty cast shows only the heading.
            itemsIndexed(cast, key = { i, e -> "$i-${e.role.id}-${e.role.tag}" }) { i, entry ->
                val focused = remember { mutableStateOf(false) }
                // Only the box at focusIndex carries requester, so a requestFocus from the caller
                // lands on the last face that had focus. After focus moves, the modifier follows
                // it on the next recomposition.
                Box(
                    Modifier
                        .then(if (focusIndex.intValue == i) Modifier.focusRequester(requester) else Modifier)
                        .onFocusChanged {
                            // Kept per item so Octagon can draw its ring, and cleared when focus
                            // leaves.
                            focused.value = it.isFocused
                            if (it.isFocused) focusIndex.intValue = i
                        }
                        .clickable { onOpen(entry) },
                ) {
                    // Portraits in the row are always 90dp.
                    Octagon(entry.role, 90, posters, thumbs, focused.value)
                }
            }
        }
    }
}

/**
 * Shows one work as a 92dp rounded square holding its first image, a darkening gradient and the
 * title along the bottom. The year appears below when it is known.
 */
@Composable
private fun WorkTile(work: PersonWork, posters: PosterStore) {
    // The cache key uses the hash of the first image path, so works with the same first image
    // share a slot. A work with no images has a blank path and never loads, which leaves the grey
    // background.
    val bitmap = loadedBitmap(
        posters, cacheKey = "work-${work.images.firstOrNull().orEmpty().hashCode()}",
        path = work.images.firstOrNull().orEmpty(), urls = work.images,
    )
    Column(
        Modifier.width(92.dp), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            Modifier.size(92.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFF2A333C)),
            contentAlignment = Alignment.TopStart,
        ) {
            if (bitmap != null) {
                Image(
                    bitmap.asImageBitmap(), null, Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // The gradient is transparent down to 45% of the height, then darkens to mostly opaque
            // black at the bottom, so the white title stays readable over any poster.
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0.45f to Color.Transparent, 1f to Color(0xCC000000))))
            // Title drawn over the darkened bottom of the poster.
            Text(
                work.title, color = Color.White, fontSize = 10.sp,
                fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis,
                lineHeight = 12.sp, modifier = Modifier.align(Alignment.BottomStart).padding(6.dp),
            )
        }
        // A year of 0 or less counts as unknown and is not shown.
        if (work.year > 0) {
            Text(
                work.year.toString(), color = Color(0xFF9AA3AD), fontSize = 11.sp,
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 3.dp),
            )
        }
    }
}

/** Centered popup: octagon portrait and name on the left, biography and a
 *  grid of other works on the right. */
@Composable
fun ActorDialog(
    entry: CastEntry,
    info: PersonInfo?,
    posters: PosterStore,
    thumbs: (String) -> List<String>,
    onDismiss: () -> Unit = {},
) {
    // Below 600dp width the dialog uses tighter padding, a narrower portrait column and a 90dp
    // portrait instead of 150dp.
    val compact = LocalConfiguration.current.screenWidthDp < 600
    // The overlay claims focus so arrow keys scroll the biography instead of
    // reaching the screen behind it.
    val requester = remember { FocusRequester() }
    // Up/Down scroll the biography column on key press.
    val scroll = rememberScrollState()
    // Scope for launching scroll animations from the key handler, which is not a coroutine itself.
    val scope = rememberCoroutineScope()
    // Focus is requested once, after first composition; runCatching ignores a failed request.
    LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }
    // The dim backdrop fills the screen behind the panel and carries requester and the key
    // handler, so the overlay itself holds focus.
    Box(
        Modifier.fillMaxSize().background(Color(0xD9000000)).tap {}
            .focusRequester(requester).onPreviewKeyEvent { key ->
                val consumed = key.key == Key.DirectionUp || key.key == Key.DirectionDown ||
                    key.key == Key.DirectionLeft || key.key == Key.DirectionRight ||
                    key.key == Key.DirectionCenter || key.key == Key.Enter
                // Only the key-down of Up or Down scrolls. The key-up is still consumed, so one
                // press moves the text 200 pixels once, not twice.
                when {
                    key.type == KeyEventType.KeyDown && key.key == Key.DirectionDown -> scope.launch { scroll.animateScrollBy(200f) }
                    key.type == KeyEventType.KeyDown && key.key == Key.DirectionUp -> scope.launch { scroll.animateScrollBy(-200f) }
                }
                // Returns true for every arrow, centre and Enter, on both down and up, so these
                // keys neither move focus nor reach anything behind the overlay. Other keys return
                // false and pass through.
                consumed
            }.focusable(),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            Modifier.fillMaxSize()
                .padding(horizontal = if (compact) 8.dp else 80.dp, vertical = if (compact) 16.dp else 36.dp)
                .background(panel, RoundedCornerShape(14.dp))
                .border(1.dp, Color(0xFF3A4450), RoundedCornerShape(14.dp))
                .padding(if (compact) 12.dp else 24.dp),
            horizontalArrangement = Arrangement.spacedBy(if (compact) 12.dp else 24.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Portrait + name block.
            Column(Modifier.width(if (compact) 104.dp else 180.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // Uses the same portrait composable as the row, larger and never ringed. Its cache
                // key matches the row's portrait, so loadedBitmap can show at once the image the
                // row already loaded.
                Octagon(entry.role, if (compact) 90 else 150, posters, thumbs, focused = false)
                Text(
                    entry.role.tag, color = paper, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center, modifier = Modifier.padding(top = 12.dp),
                )
                // The character-name line is left out when it is blank.
                if (entry.role.role.isNotBlank()) {
                    Text(
                        entry.role.role, color = signal, fontSize = 14.sp,
                        textAlign = TextAlign.Center, modifier = Modifier.padding(top = 4.dp),
                    )
                }
                // guest picks between the episode-guest label and the main-cast label.
                Text(
                    if (entry.guest) "Invité de l'épisode" else "Distribution principale",
                    color = Color(0xFF9AA3AD), fontSize = 11.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
            // Biography + other works. verticalScroll gives the bio room to grow
            // without being clipped; Up/Down drives it via the key handler above.
            Column(Modifier.weight(1f).fillMaxSize().verticalScroll(scroll)) {
                Text("BIOGRAPHIE", color = Color(0xFF9AA3AD), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text(
                    when {
                        // A null info means the data is still being fetched. A loaded person with
                        // a blank bio gets the unavailable message instead.
                        info == null -> "Chargement…"
                        info.bio.isBlank() -> "Biographie indisponible pour cet acteur."
                        else -> info.bio
                    },
                    color = Color(0xFFD5DBE2), fontSize = 14.sp, lineHeight = 20.sp,
                    modifier = Modifier.padding(top = 6.dp, end = 12.dp),
                )
                // The works section appears only once info has arrived and lists at least one
                // work; worksInLibrary picks its heading.
                if (info != null && info.works.isNotEmpty()) {
                    Text(
                        if (info.worksInLibrary) "DANS VOTRE BIBLIOTHÈQUE" else "ŒUVRES PRINCIPALES",
                        color = Color(0xFF9AA3AD), fontSize = 11.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 18.dp, bottom = 8.dp),
                    )
                    // Tiles are laid out in rows of six. Thirteen works give rows of 6, 6 and 1,
                    // with the last row left-aligned because the tiles are only spaced, not spread
                    // out.
                    info.works.chunked(6).forEach { row ->
                        Row(Modifier.padding(bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            row.forEach { work -> WorkTile(work, posters) }
                        }
                    }
                }
                // The close text sits at the end of the scrolled column and runs onDismiss through
                // tap.
                Text("Fermer", color = accent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.tap(onDismiss).padding(top = 10.dp, end = 16.dp, bottom = 10.dp))
            }
        }
    }
}

/**
 * Shows a title, an optional one-line subtitle and a scrollable summary in the same focus-taking
 * overlay as ActorDialog, with wider side margins on large screens.
 */
@Composable
fun SummaryDialog(title: String, subtitle: String, summary: String, onDismiss: () -> Unit = {}) {
    val compact = LocalConfiguration.current.screenWidthDp < 600
    val requester = remember { FocusRequester() }
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }
    Box(
        Modifier.fillMaxSize().background(Color(0xD9000000)).tap {}
            .focusRequester(requester).onPreviewKeyEvent { key ->
                val consumed = key.key == Key.DirectionUp || key.key == Key.DirectionDown ||
                    key.key == Key.DirectionLeft || key.key == Key.DirectionRight ||
                    key.key == Key.DirectionCenter || key.key == Key.Enter
                // Same key handling as ActorDialog: key-downs of Down and Up scroll the summary by
                // 200 pixels, and all arrows, centre and Enter are consumed.
                when {
                    key.type == KeyEventType.KeyDown && key.key == Key.DirectionDown -> scope.launch { scroll.animateScrollBy(200f) }
                    key.type == KeyEventType.KeyDown && key.key == Key.DirectionUp -> scope.launch { scroll.animateScrollBy(-200f) }
                }
                consumed
            }.focusable(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.fillMaxSize()
                .padding(horizontal = if (compact) 8.dp else 110.dp, vertical = if (compact) 16.dp else 44.dp)
                .background(panel, RoundedCornerShape(14.dp))
                .border(1.dp, Color(0xFF3A4450), RoundedCornerShape(14.dp))
                .padding(if (compact) 14.dp else 28.dp),
        ) {
            // The title is limited to two lines so the summary keeps most of the height.
            Text(title, color = paper, fontSize = 24.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (subtitle.isNotBlank()) {
                Text(subtitle, color = signal, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
            }
            Text("RÉSUMÉ", color = Color(0xFF9AA3AD), fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 14.dp))
            // weight(1f) gives the summary all the height left after the header and the close
            // text. Only this part scrolls, so Fermer stays visible at the bottom.
            Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(scroll)) {
                // A blank summary shows the unavailable message instead.
                Text(
                    summary.ifBlank { "Résumé indisponible." },
                    color = Color(0xFFD5DBE2), fontSize = 17.sp, lineHeight = 25.sp,
                    modifier = Modifier.padding(top = 6.dp, end = 12.dp),
                )
            }
            Text("Fermer", color = accent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.tap(onDismiss).padding(top = 10.dp, end = 16.dp, bottom = 10.dp))
        }
    }
}
