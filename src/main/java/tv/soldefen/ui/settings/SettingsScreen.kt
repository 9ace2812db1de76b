/*
 * Builds the settings screen as a scrollable list of pressable rows that are driven by remote or
 * keyboard focus. The caller owns every value shown, and each press reports a new value through a
 * callback, usually as a copied PlaybackSettings, so the caller can recompose the screen with it.
 * Cycle steps a value through a fixed list of options. Chip draws each pressable row and handles
 * focus, scrolling into view and the Enter and centre keys. Hinted places a description beside or
 * below a control depending on screen width. Only the volume dialog's visibility and each chip's
 * focus flag are held locally.
 */
package tv.soldefen.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.soldefen.player.DeviceCodecs
import tv.soldefen.player.PlaybackSettings
import tv.soldefen.player.PlayerKind
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.ui.shell.ThinBar
import tv.soldefen.ui.theme.Muted
import tv.soldefen.ui.theme.accent
import tv.soldefen.ui.theme.ink
import tv.soldefen.ui.theme.paper
import tv.soldefen.ui.theme.panel
import tv.soldefen.ui.theme.signal
import tv.soldefen.ui.theme.tap
import tv.soldefen.ui.theme.screenBackground
import tv.soldefen.ui.theme.themedButton
import tv.soldefen.update.UpdateOffer

/** Écran des paramètres : langue, sous-titres, lecteur, thème, serveur, mises à jour, compte. */
@Composable
fun SettingsScreen(
    settings: PlaybackSettings,
    servers: List<ServerEndpoint>,
    serverIndex: Int,
    onChange: (PlaybackSettings) -> Unit,
    onServer: (Int) -> Unit,
    onSignOut: () -> Unit,
    onLibraries: () -> Unit,
    versionName: String,
    updateStatus: String,
    progress: Float = -1f,
    updateDetail: String = "",
    offer: UpdateOffer?,
    onCheckUpdate: () -> Unit,
    onInstall: () -> Unit,
    onCancelUpdate: () -> Unit,
    theme: String = "classic",
    onTheme: (String) -> Unit = {},
    volume: Int = 20,
    onVolume: (Int) -> Unit = {},
    checkStatus: String = "",
    onCheckInvites: () -> Unit = {}
) {
    // Held only here, not in the caller. While it is true, the dialog is composed at the top of
    // the Column, outside the list.
    var showVolume by remember { mutableStateOf(false) }
    val firstFocus = remember { FocusRequester() }
    // Keyed on Unit, so it runs once each time the screen enters composition. The short delay lets
    // the first list item lay out before focus is requested, and runCatching keeps a requester
    // that is not yet attached from crashing the screen.
    LaunchedEffect(Unit) {
        delay(120)
        runCatching { firstFocus.requestFocus() }
    }
    Column(modifier = Modifier.fillMaxSize().screenBackground()) {
        if (showVolume) {
            // The first lambda forwards the chosen volume and then closes the dialog. The trailing
            // lambda only closes it, leaving the volume unchanged.
            VolumeDialog(volume, {
                onVolume(it)
                showVolume = false
            }) { showVolume = false }
        }

        // weight(1f) gives the list all the height left over by the footer, so the footer stays
        // pinned at the bottom.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 13.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            item {
                Text("Paramètres", color = paper, fontSize = 20.sp)
            }
            item {
                Hinted("Piste audio choisie automatiquement au lancement d'un film ou d'un épisode.") {
                    // Only this row receives firstFocus, so the audio language row is the one
                    // focused on entry.
                    Cycle(
                        "Langue audio par défaut", settings.audioLanguage,
                        listOf("original", "fr", "en", "de", "es"), firstFocus
                    ) { onChange(settings.copy(audioLanguage = it)) }
                }
            }
            item {
                Hinted("Sous-titres choisis automatiquement (« off » = aucun).") {
                    // A stored language missing from this list gets index -1 in Cycle, so (-1 + 1)
                    // % 5 = 0 and the next press jumps to "off".
                    Cycle(
                        "Sous-titres par défaut", settings.subtitleLanguage,
                        listOf("off", "fr", "en", "de", "es")
                    ) { onChange(settings.copy(subtitleLanguage = it)) }
                }
            }
            item {
                Hinted("Choisissez les bibliothèques visibles dans le menu, serveur par serveur.") {
                    Chip("Bibliothèques affichées", onClick = onLibraries)
                }
            }
            item {
                // The row only tells MPV apart from everything else; any other PlayerKind is shown
                // as ExoPlayer, and choosing it writes back EXO.
                val playerLabel = if (settings.player == PlayerKind.MPV) "mpv" else "ExoPlayer"
                Row(
                    modifier = Modifier.padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Cycle("Lecteur", playerLabel, listOf("ExoPlayer", "mpv")) {
                        onChange(settings.copy(player = if (it == "mpv") PlayerKind.MPV else PlayerKind.EXO))
                    }
                    Text(
                        "ExoPlayer est léger, mais il transcode certains codecs " +
                            "(délai avant la lecture). mpv est plus lourd, mais il les " +
                            "lit directement (lecture immédiate). ExoPlayer est en " +
                            "général suffisant.",
                        color = Muted, fontSize = 10.5.sp, lineHeight = 12.5.sp,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
            item {
                // mapOf keeps insertion order, so presses cycle Automatique → Activé → Désactivé →
                // Automatique.
                val compatMap = mapOf("auto" to "Automatique", "on" to "Activé", "off" to "Désactivé")
                Hinted(
                    "Si une vidéo bloque (écran noir), l'appli lit l'image en HDR10 " +
                        "et convertit le son. Automatique : elle bascule seule."
                ) {
                    // An unrecognised compatMode is shown as Automatique, so the next press moves
                    // to Activé.
                    val label = compatMap[settings.compatMode] ?: "Automatique"
                    // Turns the chosen label back into its key by reverse lookup, falling back to
                    // "auto" when no label matches.
                    Cycle("Mode compatible", label, compatMap.values.toList()) { v ->
                        val key = compatMap.entries.firstOrNull { it.value == v }?.key ?: "auto"
                        // compat is true only for "on"; both "auto" and "off" clear it.
                        onChange(settings.copy(compatMode = key, compat = key == "on"))
                    }
                }
                // The device codec summary sits in the same list item, directly under the
                // compatibility row.
                Text(
                    DeviceCodecs.summary(),
                    color = Muted, fontSize = 10.5.sp,
                    modifier = Modifier.padding(bottom = 5.dp)
                )
            }
            // The format correction row exists only when the player is not mpv; switching to mpv
            // removes the item from the list.
            if (settings.player != PlayerKind.MPV) {
                item {
                    Hinted("Corrige l'image étirée sur certains écrans. Désactivez-la si l'image est déjà correcte.") {
                        Cycle(
                            "Correction du format",
                            if (settings.formatFix) "Activée" else "Désactivée",
                            listOf("Activée", "Désactivée")
                        ) { onChange(settings.copy(formatFix = it == "Activée")) }
                    }
                }
            }
            item {
                Hinted("Apparence de l'application : classique, ou « Néon » avec boutons en relief.") {
                    // Any theme string other than "neon" is shown as Classique, so the next press
                    // always selects "neon".
                    Cycle(
                        "Thème",
                        if (theme == "neon") "Néon" else "Classique",
                        listOf("Classique", "Néon")
                    ) { onTheme(if (it == "Néon") "neon" else "classic") }
                }
            }
            item {
                Hinted("Musique de générique des fiches de saisons et d'épisodes (0 à 50 %).") {
                    // A volume of 0 reads "muet"; 20, for example, reads "20 %".
                    Chip(
                        label = "Volume du générique : ${if (volume == 0) "muet" else "$volume %"}",
                        onClick = { showVolume = true }
                    )
                }
            }
            item {
                // getOrNull covers an empty list or an out-of-range index, and a blank server name
                // also falls back to "Aucun".
                val activeServer = servers.getOrNull(serverIndex)
                val label = activeServer?.name?.takeIf { it.isNotBlank() } ?: "Aucun"
                Hinted("Serveur Plex utilisé. Appuyez pour passer au suivant.") {
                    Chip(
                        "Serveur : $label",
                        onClick = {
                            if (servers.size > 1) {
                                // The index wraps after the last server: with 3 servers, (2 + 1) %
                                // 3 = 0. With zero or one server the press does nothing.
                                onServer((serverIndex + 1) % servers.size)
                            }
                        }
                    )
                }
            }
            item {
                Hinted("Vérifie si une nouvelle version de l'appli est disponible.") {
                    // A blank status shows the installed version; otherwise the status text
                    // replaces it.
                    val txt = if (updateStatus.isBlank()) "Mise à jour : $versionName"
                        else updateStatus
                    // A status starting with "Téléchargement" gets one fixed colour, and a blank
                    // status gets another. Any other status passes null, so Chip uses its default
                    // text colour.
                    val col = when {
                        updateStatus.startsWith("Téléchargement") -> Color(0xFF5DD39E)
                        updateStatus.isNotBlank() -> null
                        else -> Color(0xFFE39A3C)
                    }
                    Chip(txt, textColor = col, onClick = onCheckUpdate)
                }
            }
            // A negative progress, the default of -1, hides the bar; any value of 0 or more shows
            // it.
            if (progress >= 0f) {
                item {
                    // Avancement du téléchargement et détail éventuel.
                    Column {
                        ThinBar(progress, Modifier.width(220.dp))
                        if (updateDetail.isNotBlank()) {
                            Text(
                                updateDetail,
                                color = paper,
                                fontSize = 11.sp,
                                modifier = Modifier.padding(top = 4.dp)
                            )
                        }
                    }
                }
            }
            // Both offer rows are added only while an offer is present.
            offer?.let { off ->
                item {
                    Text("La version ${off.version} est disponible.", color = paper, fontSize = 11.sp)
                }
                item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The emphasized Installer chip keeps the signal background whether or not it
                    // has focus.
                    Chip("Installer", emphasized = true, onClick = onInstall)
                    Chip("Annuler", onClick = onCancelUpdate)
                    }
                }
            }
            item {
                Hinted("Retire votre compte Plex de cet appareil.") {
                    Chip("Se déconnecter", onClick = onSignOut)
                }
            }
            item {
                Hinted("Cherche une demande d'ami ou un partage de bibliothèques envoyé à votre compte Plex.") {
                    // While a check is reported, its status replaces the label. Only statuses
                    // starting with "Recherche" or "Acceptation" get the highlight colour.
                    Chip(
                        label = checkStatus.ifBlank { "Vérifier les invitations" },
                        textColor = if (checkStatus.startsWith("Recherche") || checkStatus.startsWith("Acceptation")) Color(0xFF5DD39E) else null,
                        onClick = onCheckInvites
                    )
                }
            }
        }
        // The footer lies outside the LazyColumn, so it never scrolls away.
        Text(
            "Soldefen $versionName    Conçu et développé par Marc Durand",
            modifier = Modifier
                .fillMaxWidth()
                .background(ink)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            color = Muted,
            fontSize = 10.sp
        )
    }
}

/** Sous 700 dp de large, la description passe sous le contrôle (jamais coupée) ;
 *  sinon, elle reste en ligne avec ellipse. */
@Composable
private fun Hinted(label: String, content: @Composable () -> Unit) {
    // The width is read from the current configuration, so the layout is chosen again whenever a
    // recomposition sees a new screen width.
    val compact = LocalConfiguration.current.screenWidthDp < 700
    if (compact) {
        Column(
            modifier = Modifier.padding(vertical = 4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            content()
            Text(
                label,
                color = Muted,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 3.dp)
            )
        }
    } else {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // In the wide layout the control keeps its natural width, and the hint takes whatever
            // width is left through its weight.
            content()
            Text(
                label,
                color = Muted,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * Shows "label : value" as a chip. Each press reports the option after value, wrapping at the end
 * of the list, and an empty list makes presses do nothing. With duplicate options, indexOf always
 * uses the first match.
 */
@Composable
private fun Cycle(
    label: String, value: String, options: List<String>,
    requester: FocusRequester? = null,
    onChange: (String) -> Unit
) {
    Chip(
        label = "$label : $value",
        requester = requester,
        onClick = {
            if (options.isNotEmpty()) {
                // Example: options ["ExoPlayer", "mpv"] with value "mpv" gives index 1, and (1 +
                // 1) % 2 = 0, so the next value is "ExoPlayer".
                val next = options[(options.indexOf(value) + 1) % options.size]
                onChange(next)
            }
        }
    )
}

/**
 * Draws a text label as a focusable button that responds to tap and to Enter or centre key
 * release, and that scrolls into view when it gains focus.
 */
@Composable
private fun Chip(
    label: String,
    emphasized: Boolean = false,
    requester: FocusRequester? = null,
    textColor: Color? = null,
    onClick: () -> Unit
) {
    // Updated from onFocusChanged; it picks the colours and is passed to themedButton.
    var focused by remember { mutableStateOf(false) }
    val bring = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    // Emphasis wins over focus, so an emphasized chip keeps the same background when focused,
    // although themedButton still receives the focus flag.
    val background = when {
        emphasized -> signal
        focused -> accent
        else -> panel
    }
    // The text switches to ink on the signal or accent background; textColor applies only when the
    // chip is neither emphasized nor focused.
    val foreground = if (emphasized || focused) ink else (textColor ?: paper)
    // focusRequester and onFocusChanged come before focusable in the chain, so the requester and
    // the focus listener both act on this chip's own focus node.
    val rootModifier = Modifier
        .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
        .bringIntoViewRequester(bring)
        .onFocusChanged { state ->
            focused = state.isFocused
            // Runs in a coroutine each time the chip gains focus, so bringChipIntoView is called
            // with this chip's requester.
            if (state.isFocused) scope.launch { bringChipIntoView(bring) }
        }
        .tap(onClick)
        .onKeyEvent { event ->
            if (event.type == KeyEventType.KeyUp &&
                (event.key == Key.DirectionCenter || event.key == Key.Enter)
            ) {
                // The chip acts on key release only, so one press fires onClick once. Returning
                // true consumes the key, while key-down events and other keys return false so they
                // stay available for focus movement.
                onClick()
                true
            } else {
                false
            }
        }
        .focusable()
    // Padding comes after themedButton in the modifier chain, and the click, key and focus
    // handling sit on the same modifier as the text.
    Text(
        text = label,
        color = foreground,
        fontSize = 14.sp,
        modifier = rootModifier
            .themedButton(background, focused)
            .padding(horizontal = 12.dp, vertical = 9.dp)
    )
}
