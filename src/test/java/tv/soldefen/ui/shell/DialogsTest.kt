/*
 * Exercises a confirm dialog, the clock chip, the update offer and the invitation dialog, each in
 * a fresh Robolectric activity at 1280×720 dp. Every test composes one dialog through show, drives
 * it with key presses or clicks, and checks the callbacks it fired. Callbacks append a word to
 * said, so one list assertion checks both which callbacks fired and in what order.
 */
package tv.soldefen.ui.shell

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import tv.soldefen.plex.PlexInvite
import tv.soldefen.ui.settings.InviteDialog

/** The clock and the dialogs App lays over the shell, composed as App composes them. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h720dp")
class DialogsTest {
    /**
     * An empty rule owns no activity; show builds one, and the rule then finds its content.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val said = mutableListOf<String>()

    /**
     * Builds and starts a bare ComponentActivity, sets the content, and waits for the first
     * composition to settle so later input finds its nodes.
     */
    private fun show(content: @Composable () -> Unit) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { content() }
        rule.waitForIdle()
    }

    /**
     * Sends every code in a single key-input block on the root, so each press goes to whichever
     * node holds focus at that moment.
     */
    private fun keys(vararg key: Long) = rule.onRoot().performKeyInput { key.forEach { pressKey(Key(it)) } }

    @Test
    fun confirmStartsOnNoAndLeftPicksYes() {
        show { ConfirmDialog("Quitter Soldefen ?", { said += "oui" }, { said += "non" }) }
        // This first Enter must land on No, since said has to begin with "non".
        keys(Key.Enter.keyCode)
        // Left moves focus from No to Yes; the Enter after it then adds "oui".
        keys(Key.DirectionLeft.keyCode, Key.Enter.keyCode)
        assertEquals(listOf("non", "oui"), said)
    }

    @Test
    fun clockShowsTheTime() {
        show { ClockChip() }
        // Matches any node with a text of two digits, a colon and two digits; the hour shown is
        // not checked.
        rule.onNode(SemanticsMatcher("HH:mm") { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.any { Regex("\\d\\d:\\d\\d").matches(it.text) } == true
        }).assertExists()
    }

    @Test
    fun updateOfferInstallsOrWaitsAndIgnoresBackWhileDownloading() {
        var downloading by mutableStateOf(false)
        show {
            // The progress argument is 0.5 once downloading is true and -1 before that.
            UpdateDialog("1.5.4", "1.6.0", downloading, if (downloading) 0.5f else -1f, "", {
                said += "install"
                // Setting downloading recomposes the dialog in its downloading form, which is why
                // Installer is gone by the next assertion.
                downloading = true
            }, { said += "later" })
        }
        rule.onNodeWithText("Soldefen 1.6.0 est disponible (vous avez 1.5.4).").assertExists()
        rule.onNodeWithText("Plus tard").performClick()
        rule.onNodeWithText("Installer").performClick()
        rule.onNodeWithText("Téléchargement…").assertExists()
        rule.onNodeWithText("Installer").assertDoesNotExist()
        // Back while downloading must add nothing, so said still ends with install.
        keys(Key.Back.keyCode)
        assertEquals(listOf("later", "install"), said)
    }

    @Test
    fun invitationsAreListedAndAccepted() {
        val invites = listOf(
            PlexInvite("1", "Alice", "alice@example.org", friend = true, home = false, server = true, serverName = "Chez Alice", libraries = 3),
            PlexInvite("2", "Bob", "", friend = false, home = false, server = false, serverName = "", libraries = 0),
        )
        // Two invites give the "2 invitations Plex" heading; Bob's row has no server, so the line
        // names only him.
        show { InviteDialog(invites, false, { said += "accept" }, { said += "later" }) }
        rule.onNodeWithText("2 invitations Plex").assertExists()
        rule.onNodeWithText("Bob vous a envoyé une invitation.").assertExists()
        rule.onNodeWithText("Accepter").performClick()
        assertEquals(listOf("accept"), said)
    }
}
