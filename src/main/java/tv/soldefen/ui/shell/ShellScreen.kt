/*
 * Builds the main browsing shell: a rail of entries beside a content area that shows shelves of
 * posters, a poster grid, the search or the settings. Each poster shows a cached image at once
 * through PosterStore.peek and otherwise loads it in an effect. Focus is steered through shared
 * state: targetState names the ratingKey to focus, wantFocus starts the effect that scrolls to it
 * and requests restoreFocus, and crumbs keep opened collections so Back can return to them.
 * Choosing forget in ForgetMenuBox records the pending shelf, neighbour and key before calling
 * onForget, and the shelves effect moves focus to that neighbour once the item has left the rows.
 */
package tv.soldefen.ui.shell

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.soldefen.R
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.Metadata
import tv.soldefen.ui.theme.Muted
import tv.soldefen.ui.theme.accent
import tv.soldefen.ui.theme.focusRing
import tv.soldefen.ui.theme.ink
import tv.soldefen.ui.theme.panel
import tv.soldefen.ui.theme.paper
import tv.soldefen.ui.theme.screenBackground
import tv.soldefen.ui.theme.tap
import tv.soldefen.ui.theme.tapOrHold
import tv.soldefen.ui.theme.themedButton

/** Rail glyph of a library: the first letter of its title. */
fun sectionGlyph(section: LibrarySection): String = section.title.take(1).uppercase()

/** Rows whose items can be forgotten: the continue-watching rows, and "Regarder à nouveau". */
internal fun forgetKind(title: String): ForgetKind? = when {
    // Any title containing the word matches, for example "Continuer à regarder". This case is
    // checked before the exact match below.
    title.contains("Continuer") -> ForgetKind.CONTINUE
    // Only an exact title matches, so any other wording gives null and the row offers no forget.
    title == "Regarder à nouveau" -> ForgetKind.AGAIN
    else -> null
}

/** Opens [item]; a collection is remembered in [crumbs], so Back returns focus to it. */
internal fun openItem(crumbs: SnapshotStateList<String>, onOpen: (Metadata) -> Unit, item: Metadata) {
    // Only collections leave a crumb, in the order they were opened; the shell's Back handler pops
    // the last one to focus it again.
    if (item.type == "collection") crumbs.add(item.ratingKey)
    onOpen(item)
}

/**
 * D-pad centre, Enter and numpad Enter all count as select for posters, chips and the forget menu.
 */
private fun isSelect(key: Key) = key == Key.DirectionCenter || key == Key.Enter || key == Key.NumPadEnter

/** One poster with its title: Enter or a tap opens it, a long press or hold calls [onHold] with its bounds. */
@Composable
internal fun Poster(
    item: Metadata,
    thumb: (Metadata) -> List<String>,
    posters: PosterStore,
    focusRequester: FocusRequester?,
    contentActive: Boolean,
    onOpen: () -> Unit,
    onHold: ((Rect) -> Unit)? = null,
) {
    // Drives the border, the image inset and the title colour.
    var focused by remember { mutableStateOf(false) }
    // Root coordinates, refreshed on each placement; the last value is what onHold receives.
    var bounds by remember { mutableStateOf(Rect.Zero) }
    // Keyed on ratingKey and thumb, so a new item or a new thumb path starts again; peek reads
    // memory or disk right away, so a cached poster shows on the first frame.
    val bitmap = remember(item.ratingKey, item.thumb) {
        mutableStateOf(if (item.thumb.isBlank()) null else posters.peek(item.ratingKey, item.thumb))
    }
    // Runs again only when the key or thumb changes, and fetches only when peek found nothing.
    LaunchedEffect(item.ratingKey, item.thumb) {
        if (item.thumb.isNotBlank() && bitmap.value == null) {
            // thumb(item) gives the urls, tried in order; a null result leaves the empty
            // placeholder box.
            posters.load(item.ratingKey, item.thumb, thumb(item)) { bitmap.value = it }
        }
    }
    // The requester is attached before focusable, and canFocus follows contentActive, so posters
    // refuse focus while the shell is covered or the forget menu is open.
    Column(
        Modifier.width(120.dp)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onGloballyPositioned { bounds = it.boundsInRoot() }
            .onFocusChanged { focused = it.isFocused }
            .onKeyEvent { e ->
                when {
                    // Non-select keys are not consumed, so D-pad moves still reach the focus
                    // system.
                    !isSelect(e.key) -> false
                    // A held select key repeats; its first repeat opens the hold action.
                    e.type == KeyEventType.KeyDown && e.nativeKeyEvent.repeatCount == 1 && onHold != null -> {
                        // Passes the bounds from the last placement, which the forget menu uses as
                        // its anchor.
                        onHold(bounds)
                        true
                    }
                    // Opening happens on key up, not key down, so a plain press opens exactly
                    // once.
                    e.type == KeyEventType.KeyUp -> {
                        onOpen()
                        true
                    }
                    else -> true
                }
            }
            .focusProperties { canFocus = contentActive }
            .focusable()
            .tapOrHold(onOpen) { onHold?.invoke(bounds) },
    ) {
        // A 2:3 box with a dark fill stands in until the bitmap arrives; the focus border is drawn
        // only while focused.
        Box(
            Modifier.fillMaxWidth().aspectRatio(2f / 3f)
                .background(Color(0xFF2A333C), RoundedCornerShape(6.dp))
                .then(if (focused) Modifier.border(3.dp, focusRing, RoundedCornerShape(6.dp)) else Modifier),
        ) {
            val b = bitmap.value
            if (b != null) {
                // The 3 dp inset while focused keeps the image inside the 3 dp border; Crop fills
                // the 2:3 box.
                Image(b.asImageBitmap(), null, Modifier.fillMaxSize().padding(if (focused) 3.dp else 0.dp), contentScale = ContentScale.Crop)
            }
        }
        // One line with an ellipsis, so a long title cannot widen the 120 dp column.
        Text(
            item.title,
            color = if (focused) paper else Muted,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/**
 * A shelf: its title over a row of posters. The item [targetKey] takes [targetFocus], the item
 * [neighborFocusKey] takes [neighborFocus], the first item [focusRequester]; [onForget] is wired
 * to a long press or hold.
 */
@Composable
internal fun ShelfRow(
    shelf: Shelf,
    thumb: (Metadata) -> List<String>,
    posters: PosterStore,
    onOpen: (Metadata) -> Unit,
    rowState: LazyListState,
    focusRequester: FocusRequester?,
    targetKey: String?,
    targetFocus: FocusRequester,
    contentActive: Boolean,
    neighborFocus: FocusRequester,
    neighborFocusKey: String?,
    onForget: ((Metadata, Rect) -> Unit)?,
) {
    Column(Modifier.padding(bottom = 14.dp)) {
        Text(shelf.title, color = paper, fontSize = 16.sp, modifier = Modifier.padding(bottom = 6.dp))
        // An empty shelf still shows its title and this line, above a row with no items.
        if (shelf.items.isEmpty()) {
            Text("Rien pour le moment", color = Muted, fontSize = 12.sp)
        }
        LazyRow(state = rowState, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The key joins ratingKey and index, so one item listed twice gets two keys, for
            // example "123#0" and "123#4".
            itemsIndexed(shelf.items, key = { i, m -> m.ratingKey + "#" + i }) { i, m ->
                Poster(
                    m, thumb, posters,
                    when {
                        // Order of precedence: target, then neighbour, then the first item. If the
                        // target is at index 0, that row's focusRequester is attached to no
                        // poster.
                        m.ratingKey == targetKey -> targetFocus
                        m.ratingKey == neighborFocusKey -> neighborFocus
                        i == 0 -> focusRequester
                        else -> null
                    },
                    contentActive,
                    { onOpen(m) },
                    onForget?.let { forget -> { rect: Rect -> forget(m, rect) } },
                )
            }
        }
    }
}

/** A focusable chip of the rail or of the pane tabs. */
@Composable
private fun ShellChip(
    active: Boolean,
    enabled: Boolean,
    requester: FocusRequester?,
    onClick: () -> Unit,
    content: @Composable (focused: Boolean) -> Unit,
) {
    // Used only to choose the chip's colours.
    var focused by remember { mutableStateOf(false) }
    Box(
        Modifier
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .onKeyEvent { e ->
                if (isSelect(e.key) && e.type == KeyEventType.KeyUp) {
                    // A chip acts on select key up and consumes it; any other key goes on to the
                    // focus system.
                    onClick()
                    true
                } else {
                    false
                }
            }
            .focusProperties { canFocus = enabled }
            .focusable()
            .tap(onClick)
            .themedButton(if (focused) accent else if (active) panel else Color.Transparent, focused)
            .padding(horizontal = 10.dp, vertical = 7.dp),
    ) { content(focused) }
}

/**
 * The shell: the rail (server, home, search, the libraries, settings) beside the content of the
 * selected entry: rows, a poster grid, the search or the settings. [covered] is true while
 * another screen lies over it; it then takes neither focus nor Back.
 */
@Composable
fun ShellScreen(
    serverName: String,
    entries: List<RailEntry>,
    selected: String,
    pane: LibraryPane,
    pageKey: String,
    covered: Boolean,
    returnFocus: String?,
    focusNonce: Int,
    shelves: List<Shelf>,
    items: List<Metadata>,
    showNews: Boolean,
    showLibrary: Boolean,
    thumb: (Metadata) -> List<String>,
    posters: PosterStore,
    backdrop: Bitmap?,
    status: String,
    seriesCount: Int,
    onSelect: (RailEntry) -> Unit,
    onOpen: (Metadata) -> Unit,
    onPane: (LibraryPane) -> Unit,
    onBack: () -> Boolean,
    onForget: (Metadata, ForgetKind) -> Unit,
    settingsContent: @Composable () -> Unit,
    searchContent: @Composable () -> Unit,
) {
    // Row scroll states are held here, so they outlive recompositions of the rows that use them.
    val rowStates = remember { mutableMapOf<String, LazyListState>() }
    // Fallback focus for the content area, used when no neighbour can take focus after a forget.
    val contentFocus = remember { FocusRequester() }
    // Attached to the poster named by targetState; requested when focus has to return to it.
    val restoreFocus = remember { FocusRequester() }
    // Attached to the neighbour of a forgotten item.
    val neighborFocus = remember { FocusRequester() }
    // Attached only to the selected rail chip.
    val railFocus = remember { FocusRequester() }
    // ratingKeys of opened collections, oldest first.
    val crumbs = remember { mutableStateListOf<String>() }
    // ratingKey to focus on the next focus restore.
    val targetState = remember { mutableStateOf<String?>(null) }
    // Title of the shelf that held the forgotten item.
    val pendingShelf = remember { mutableStateOf<String?>(null) }
    // ratingKey of the item to focus after a forget; null when the shelf had no other item.
    val pendingNeighbor = remember { mutableStateOf<String?>(null) }
    // ratingKey of the item being forgotten; non-null only until it has left the shelves.
    val pendingKey = remember { mutableStateOf<String?>(null) }
    // 1 is cancel, so the menu starts on the harmless choice.
    val menuChoice = remember { mutableStateOf(1) }
    // Set while the key up that ends a hold should not count as a menu choice.
    val swallowUp = remember { mutableStateOf(false) }
    // The open forget menu, or null when none is shown.
    val menu = remember { mutableStateOf<ForgetMenu?>(null) }
    // Set when focus must go back to targetState once its poster is on screen.
    var wantFocus by remember { mutableStateOf(false) }
    // Set by the focus changes of the rail and content columns; decides whether Back is handled
    // here.
    var zone by remember { mutableStateOf(Zone.Rail) }
    // Set by a tap on the logo and cleared when LogoEgg is dismissed.
    var egg by remember { mutableStateOf(false) }
    // Chips and posters use this as canFocus, so while the menu is open focus cannot leave it.
    val active = !covered && menu.value == null
    // The settings entry is appended after the given entries, so it always sits last on the rail.
    val rail = entries + RailEntry("settings", "Paramètres", "P", "settings")

    LaunchedEffect(Unit) {
        // Waits one frame so the selected chip is laid out and its requester attached before the
        // request.
        withFrameNanos { }
        // runCatching absorbs the failure when the requester is not attached yet.
        if (!covered) runCatching { railFocus.requestFocus() }
    }
    // A screen that closed over the shell names the item to focus again; the nonce repeats it.
    LaunchedEffect(returnFocus, focusNonce) {
        // A nonce of 0 means nothing has closed over the shell yet; a larger nonce repeats the
        // request even for the same returnFocus.
        if (returnFocus != null && focusNonce > 0) {
            targetState.value = returnFocus
            wantFocus = true
        }
    }
    // Crumbs belong to one entry and pane, so changing either forgets them and Back cannot return
    // into another page's collection.
    LaunchedEffect(selected, pane) { crumbs.clear() }
    // key(pageKey) gives each page its own grid state, so a new page starts scrolled to the top.
    val gridState = key(pageKey) { rememberLazyGridState() }
    // Runs again whenever items, shelves or the selected entry change, so a target that is not
    // loaded yet is retried later.
    LaunchedEffect(wantFocus, covered, items, shelves, selected) {
        val target = targetState.value
        if (!wantFocus || covered || target == null) return@LaunchedEffect
        // Search and settings show no posters, so the request is dropped rather than kept.
        if (selected == "search" || selected == "settings") {
            wantFocus = false
            return@LaunchedEffect
        }
        val index = items.indexOfFirst { it.ratingKey == target }
        // When the target is in neither the grid nor any shelf, wantFocus stays true and the next
        // change of items or shelves retries.
        if (index < 0 && shelves.none { s -> s.items.any { it.ratingKey == target } }) return@LaunchedEffect
        // In grid mode the grid scrolls first so the target poster is composed and restoreFocus is
        // attached.
        if (index >= 0 && !showNews) gridState.scrollToItem(index)
        // Waits one frame after the scroll so the poster exists before focus is requested.
        withFrameNanos { }
        runCatching { restoreFocus.requestFocus() }
        wantFocus = false
    }
    // After a forget, focus moves to the neighbour once the item has left the rows.
    LaunchedEffect(shelves) {
        // Does nothing unless a forget is pending.
        val gone = pendingKey.value ?: return@LaunchedEffect
        // While the item still appears in any shelf, the update has not arrived yet; the next
        // shelves value retries.
        if (shelves.any { s -> s.items.any { it.ratingKey == gone } }) return@LaunchedEffect
        withFrameNanos { }
        // Uses contentFocus when there is no neighbour or its requester cannot take focus.
        if (pendingNeighbor.value == null || runCatching { neighborFocus.requestFocus() }.isFailure) {
            runCatching { contentFocus.requestFocus() }
        }
        // Clearing all three pending values keeps later shelf updates from moving focus again.
        pendingKey.value = null
        pendingShelf.value = null
        pendingNeighbor.value = null
    }
    // Enabled only with a crumb or with focus in the content; with focus on the rail and no
    // crumbs, Back goes to outer handlers.
    BackHandler(enabled = active && (crumbs.isNotEmpty() || zone == Zone.Content)) {
        // A crumb is popped only when onBack returns true. For example, with crumbs ["10", "42"]
        // Back removes "42" and makes that collection's poster the target.
        if (crumbs.isNotEmpty() && onBack()) {
            targetState.value = crumbs.removeAt(crumbs.lastIndex)
            wantFocus = true
        } else {
            // With no crumbs, or when onBack returns false, the crumbs are dropped and Back moves
            // focus to the rail.
            crumbs.clear()
            runCatching { railFocus.requestFocus() }
        }
    }
    // While the menu is open, active is false and the handler above is disabled, so Back only
    // closes the menu.
    BackHandler(enabled = !covered && menu.value != null) { menu.value = null }

    Box(Modifier.fillMaxSize().screenBackground()) {
        // The backdrop is drawn first at 30% opacity, under the rail and content.
        if (backdrop != null) {
            Image(backdrop.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop, alpha = 0.3f)
        }
        Row(Modifier.fillMaxSize()) {
            // Any focus inside this column marks the rail zone.
            Column(
                Modifier.width(112.dp).fillMaxHeight().background(ink.copy(alpha = 0.6f))
                    .onFocusChanged { if (it.hasFocus) zone = Zone.Rail }
                    .padding(vertical = 12.dp, horizontal = 6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A tap on the logo shows LogoEgg.
                Image(painterResource(R.drawable.logo), "Soldefen", Modifier.size(40.dp).tap { egg = true })
                Text(serverName, color = Muted, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                rail.forEach { entry ->
                    val look = railLook(entry)
                    // The chip is highlighted when selected and is the only one holding railFocus;
                    // canFocus follows active.
                    ShellChip(entry.id == selected, active, if (entry.id == selected) railFocus else null, { onSelect(entry) }) { focused ->
                        val tint = if (focused) ink else if (entry.id == selected) accent else paper
                        Column(Modifier.width(84.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Canvas(Modifier.size(26.dp)) { drawRailIcon(look.icon, tint) }
                            // The tag line appears only when railLook gives a non-empty tag.
                            if (look.tag.isNotEmpty()) Text(look.tag, color = tint, fontSize = 9.sp)
                            Text(entry.title, color = tint, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
            Column(
                Modifier.weight(1f).fillMaxHeight()
                    .onFocusChanged { if (it.hasFocus) zone = Zone.Content }
                    .padding(start = 20.dp, top = 14.dp, end = 16.dp),
            ) {
                // Search and settings replace the whole content area, including the status line
                // and pane chips.
                when (selected) {
                    "settings" -> settingsContent()
                    "search" -> searchContent()
                    else -> {
                        // A negative seriesCount hides the count: status "Séries" with 12 gives
                        // "Séries · 12 séries".
                        Text(
                            if (seriesCount >= 0) "$status · $seriesCount séries" else status,
                            color = paper, fontSize = 20.sp, modifier = Modifier.padding(end = 90.dp, bottom = 8.dp),
                        )
                        // The pane chips appear only when showLibrary is true.
                        if (showLibrary) {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(bottom = 10.dp)) {
                                listOf(
                                    LibraryPane.NEWS to "Quoi de neuf",
                                    LibraryPane.LIBRARY to "Bibliothèque",
                                    LibraryPane.COLLECTIONS to "Collections",
                                ).forEach { (p, label) ->
                                    ShellChip(p == pane, active, null, { onPane(p) }) { focused ->
                                        Text(label, color = if (focused) ink else if (p == pane) accent else paper, fontSize = 13.sp)
                                    }
                                }
                            }
                        }
                        // Builds the content of each shelf by index from the shared focus, crumb
                        // and forget state.
                        val shelfItem = ShelfRowItem(
                            shelves, rowStates, pageKey, thumb, posters, onOpen, shelves, contentFocus,
                            restoreFocus, active, neighborFocus, crumbs, targetState, pendingShelf,
                            pendingNeighbor, pendingKey, menuChoice, swallowUp, menu,
                        )
                        // Builds the content of each grid cell by index from the same focus
                        // requesters and target.
                        val gridItem = GridPosterItem(
                            items, thumb, posters, restoreFocus, items, contentFocus, active, onOpen,
                            targetState, crumbs,
                        )
                        // showNews chooses the shelf list; otherwise the grid of items is shown.
                        if (showNews) {
                            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
                                // ShelfNoContentType gives null for every shelf, so every shelf
                                // has the same content type.
                                items(
                                    shelves.size,
                                    contentType = ShelfContentTypes(ShelfNoContentType, shelves),
                                ) { index -> shelfItem(this, index) }
                            }
                        } else {
                            // Adaptive 120 dp columns match the 120 dp width of each Poster.
                            LazyVerticalGrid(
                                columns = GridCells.Adaptive(120.dp),
                                state = gridState,
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(bottom = 24.dp),
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                // Items are keyed by ratingKey, so a cell keeps its state when the
                                // list changes order.
                                items(
                                    items.size,
                                    key = GridItemKeys({ it.ratingKey }, items),
                                    contentType = GridContentTypes(GridNoContentType, items),
                                ) { index -> gridItem(this, index) }
                            }
                        }
                    }
                }
            }
        }
        // Drawn after the content in the Box, so the menu lies over the posters; its refocus
        // callback sets wantFocus.
        menu.value?.let { m -> ForgetMenuBox(m, menuChoice, swallowUp, shelves, pendingShelf, pendingNeighbor, pendingKey, menu, targetState, onForget) { wantFocus = true } }
        // Drawn last, over everything; dismissing it clears egg.
        if (egg) LogoEgg { egg = false }
    }
}

/** The forget menu at its poster: forget the item, or cancel (the first choice is cancel). */
@Composable
private fun ForgetMenuBox(
    m: ForgetMenu,
    choice: androidx.compose.runtime.MutableState<Int>,
    swallowUp: androidx.compose.runtime.MutableState<Boolean>,
    shelves: List<Shelf>,
    pendingShelf: androidx.compose.runtime.MutableState<String?>,
    pendingNeighbor: androidx.compose.runtime.MutableState<String?>,
    pendingKey: androidx.compose.runtime.MutableState<String?>,
    menu: androidx.compose.runtime.MutableState<ForgetMenu?>,
    targetState: androidx.compose.runtime.MutableState<String?>,
    onForget: (Metadata, ForgetKind) -> Unit,
    refocus: () -> Unit,
) {
    val focus = remember { FocusRequester() }
    // The menu closes before either choice runs; 0 forgets and 1 cancels.
    val act = { i: Int ->
        menu.value = null
        if (i == 0) {
            // The shelf must be of the menu's kind and must still hold the item.
            val shelf = shelves.firstOrNull { s -> forgetKind(s.title) == m.kind && s.items.any { it.ratingKey == m.item.ratingKey } }
            val at = shelf?.items?.indexOfFirst { it.ratingKey == m.item.ratingKey } ?: -1
            pendingShelf.value = shelf?.title
            // The next item is preferred, then the previous one: in [a, b, c] forgetting b gives
            // c, forgetting c gives b, and a sole item gives null.
            pendingNeighbor.value = shelf?.let { (it.items.getOrNull(at + 1) ?: it.items.getOrNull(at - 1))?.ratingKey }
            // Set before onForget, so the shelves effect is ready when the updated rows arrive.
            pendingKey.value = m.item.ratingKey
            onForget(m.item, m.kind)
        } else {
            // Cancel sends focus back to the poster that opened the menu.
            targetState.value = m.item.ratingKey
            refocus()
        }
    }
    // Runs again for each new menu, waiting one frame so the column is attached before focus is
    // requested.
    LaunchedEffect(m) {
        withFrameNanos { }
        runCatching { focus.requestFocus() }
    }
    // Index 0 is the forget label and index 1 is cancel, matching act and the default choice of 1.
    val labels = listOf(
        if (m.kind == ForgetKind.CONTINUE) "Retirer de « Continuer à regarder »" else "Retirer de « Regarder à nouveau »",
        "Annuler",
    )
    // The menu's top-left corner is placed at the poster's bottom-left, in pixels from the root
    // bounds.
    Column(
        Modifier.offset { IntOffset(m.anchor.left.toInt(), m.anchor.bottom.toInt()) }
            .background(panel, RoundedCornerShape(8.dp))
            .padding(6.dp)
            .focusRequester(focus)
            .onKeyEvent { e ->
                if (e.type == KeyEventType.KeyDown) {
                    when (e.key) {
                        // Moves do not wrap: up or left always selects forget, down or right
                        // always selects cancel.
                        Key.DirectionUp, Key.DirectionLeft -> choice.value = 0
                        Key.DirectionDown, Key.DirectionRight -> choice.value = 1
                    }
                } else if (e.type == KeyEventType.KeyUp && isSelect(e.key)) {
                    // The key up that ends the hold which opened the menu is not a choice.
                    if (swallowUp.value) swallowUp.value = false else act(choice.value)
                }
                // Every key stays in the menu.
                true
            }
            .focusable(),
    ) {
        // A tap acts on its own index, whatever the keyboard choice is.
        labels.forEachIndexed { i, label ->
            Text(
                label,
                color = if (choice.value == i) ink else paper,
                fontSize = 14.sp,
                modifier = Modifier.tap { act(i) }
                    .background(if (choice.value == i) accent else Color.Transparent, RoundedCornerShape(6.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
    }
}
