/*
 * Shows pending Plex invitations as a full-screen modal overlay driven by the remote, where left
 * and right pick between accepting and postponing. InviteDialog keeps the current choice in
 * remembered state, takes focus once when first composed, and absorbs every key and click so
 * nothing reaches the screen behind. Centre or Enter confirms the choice by calling onAccept or
 * onLater, and Back or Escape calls onLater. While busy is true, those actions are ignored and a
 * progress label replaces the buttons, so the caller owns the busy flag and dismissal.
 */
package tv.soldefen.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.soldefen.plex.PlexInvite
import tv.soldefen.ui.theme.accent
import tv.soldefen.ui.theme.ink
import tv.soldefen.ui.theme.panel
import tv.soldefen.ui.theme.paper
import tv.soldefen.ui.theme.tap
import tv.soldefen.ui.theme.themedButton

/** Invitation Plex en attente, avec ● Accepter / ○ Plus tard (télécommande). */
@Composable
fun InviteDialog(
    invites: List<PlexInvite>,
    busy: Boolean,
    onAccept: () -> Unit,
    onLater: () -> Unit,
) {
    // 0 = Accepter (défaut), 1 = Plus tard
    var choice by remember { mutableIntStateOf(0) }
    val focus = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested once when the dialog enters composition and the overlay
    // receives remote keys from the start.
    LaunchedEffect(Unit) { focus.requestFocus() }

    // The focusRequester sits before focusable in the chain so that the requested focus lands on
    // this Box, whose preview handler then sees every key.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xCC000000))
            // on consomme TOUT le contrôleur : rien ne passe à l'écran derrière
            .focusRequester(focus)
            .tap { /* consomme les clics, rien ne passe derrière */ }
            .onPreviewKeyEvent { ev ->
                if (ev.type == KeyEventType.KeyDown) {
                    // Each key-down returns true, including unlisted keys, so no key press leaks
                    // to the screen behind the dialog.
                    when (ev.key) {
                        Key.DirectionLeft -> { choice = 0; true }
                        Key.DirectionRight -> { choice = 1; true }
                        // Back acts on key-down while confirm acts on key-up; when busy is true
                        // the key is still consumed but onLater is not called.
                        Key.Back, Key.Escape -> { if (!busy) onLater(); true }
                        else -> true
                    }
                } else if (ev.type == KeyEventType.KeyUp &&
                    (ev.key == Key.DirectionCenter || ev.key == Key.Enter)) {
                    // With busy true, the confirm key is swallowed without calling anything, which
                    // prevents a second acceptance while one is in progress.
                    if (!busy) { if (choice == 0) onAccept() else onLater() }
                    true
                } else true     // absorbe aussi tous les autres événements
            }
            .focusable(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 520.dp)
                .fillMaxWidth(0.94f)
                .background(panel, RoundedCornerShape(10.dp))
                .border(1.dp, Color(0xFF3A4450), RoundedCornerShape(10.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The title pluralises by count: three invites give "3 invitations Plex", while one
            // (or none) gives the singular title.
            Text(
                if (invites.size > 1) "${invites.size} invitations Plex" else "Invitation Plex",
                color = paper, fontSize = 19.sp, fontWeight = FontWeight.Bold,
            )
            // Only the first four invites are listed. The sender shows as "name (email)" only when
            // the email is non-blank and differs from the name.
            invites.take(4).forEach { iv ->
                val from = if (iv.email.isNotBlank() && iv.email != iv.name) "${iv.name} (${iv.email})" else iv.name
                Column(modifier = Modifier.padding(top = 6.dp)) {
                    // Friend and server lines can both appear. When the friend line already names
                    // the sender, the server line drops its leading name.
                    if (iv.friend)
                        Text("$from vous demande en ami.", color = paper, fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold)
                    if (iv.server) {
                        val srv = iv.serverName.ifBlank { "son serveur" }
                        // The library suffix is empty for 0, " (1 bibliothèque)" for 1 and " (3
                        // bibliothèques)" for 3.
                        val libs = if (iv.libraries > 0)
                            " (${iv.libraries} bibliothèque${if (iv.libraries > 1) "s" else ""})" else ""
                        Text("${if (iv.friend) "" else "$from "}propose de partager ses bibliothèques : serveur « $srv »$libs.",
                            color = Color(0xFFC5CDD6), fontSize = 13.sp)
                    }
                    // Used when the invite is neither a friend request nor a server share, so each
                    // invite always shows at least one line.
                    if (!iv.friend && !iv.server)
                        Text("$from vous a envoyé une invitation.", color = paper, fontSize = 14.sp)
                }
            }
            // Reports the invites cut off by take(4): six invites give "… et 2 autre(s)".
            if (invites.size > 4)
                Text("… et ${invites.size - 4} autre(s)", color = Color(0xFFC5CDD6), fontSize = 12.sp)

            Row(Modifier.padding(top = 14.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // While busy, the buttons are removed, so a click cannot trigger either callback
                // again.
                if (busy) {
                    Text("Acceptation en cours…", color = Green, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                } else {
                    // A click calls its own callback directly, whatever the remote choice is.
                    InviteButton("Accepter", choice == 0) { onAccept() }
                    InviteButton("Plus tard", choice == 1) { onLater() }
                }
            }
        }
    }
}

@Composable
private fun InviteButton(text: String, selected: Boolean, onClick: () -> Unit) {
    // The selected button shows ink text on the accent fill, and the others show paper text on
    // dark grey.
    val label = if (selected) ink else paper
    Text(
        text,
        color = label, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .width(120.dp)
            .themedButton(if (selected) accent else Color(0xFF2A333C), selected)
            .tap { onClick() }
            .padding(vertical = 12.dp),
    )
}

/**
 * Only used for the label shown while an acceptance is in progress.
 */
private val Green = Color(0xFF5DD39E)
