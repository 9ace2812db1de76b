/*
 * Drives LoginScreen through each sign-in path against AccountService, with PinAuthClient on an
 * OkHttp client whose requests go through OutsideHosts, which the system property points at the
 * service's base URL for plex.tv and app.plex.tv. Tokens the screen hands on are collected and
 * every GET is counted as a PIN poll, so tests can wait for polls as well as for text. PIN tests
 * link a PIN on the service and expect exactly the account token; the password test walks the form
 * with remote keys on a TV-sized screen.
 */
package tv.soldefen.ui.auth

import android.app.Application
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.soldefen.common.OutsideHosts
import tv.soldefen.plex.auth.PinAuthClient
import tv.soldefen.stubs.AccountService
import tv.soldefen.ui.withHostActivity

/** Each way of signing in through LoginScreen, composed as App composes it, against the account stand-in. */
@RunWith(AndroidJUnit4::class)
class LoginScreenTest {
    /**
     * Kept private: only the chain, which registers ComponentActivity before this rule runs, is
     * the JUnit rule.
     */
    private val rule = createComposeRule()
    @get:Rule val chain = rule.withHostActivity()
    private val account = AccountService(AccountService.StubServer("Maison", "stub-server-1", "stub-server-token", "http://127.0.0.1:9"))
    /**
     * Appended by the screen's callback while waitUntil reads it.
     */
    private val tokens = CopyOnWriteArrayList<String>()
    private val polls = AtomicInteger()

    @Before fun start() {
        // Started first: the property below needs its base URL.
        account.start()
        System.setProperty(OutsideHosts.PROPERTY, "plex.tv=${account.baseUrl},app.plex.tv=${account.baseUrl}")
        // The client MainActivity builds, plus a count of the PIN polls.
        val http = OkHttpClient.Builder()
            .addInterceptor { chain -> if (chain.request().method == "GET") polls.incrementAndGet(); chain.proceed(chain.request()) }
            .addInterceptor(OutsideHosts)
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .build()
        val pinAuth = PinAuthClient(http, "login-test")
        rule.setContent { LoginScreen(pinAuth) { received -> tokens += received } }
    }

    @After fun stop() {
        account.stop()
        // Cleared so the host redirection doesn't outlive this test.
        System.clearProperty(OutsideHosts.PROPERTY)
    }

    private fun waitFor(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** The short code the screen shows, once both PINs exist (the n-th pair). */
    private fun shownCode(pairs: Int = 1): String {
        // Each code request makes two PINs, a four-character one and a 25-character one, so the
        // n-th pair is complete at 2n PINs; the list is read under the account's lock.
        rule.waitUntil(30_000) { synchronized(account) { account.pins.size } >= 2 * pairs }
        // The last four-character PIN is the code of the latest pair.
        val code = synchronized(account) { account.pins.last { it.code.length == 4 }.code }
        waitFor(code)
        return code
    }

    private fun waitForToken() {
        rule.waitUntil(30_000) { tokens.isNotEmpty() }
        // Exactly one token, the account's: a second hand-on would fail here.
        assertEquals(listOf(account.accountToken), tokens)
    }

    private fun idlePolls(n: Int) {
        // Counts from now, so idlePolls(4) waits for four more polls whatever came before.
        val until = polls.get() + n
        rule.waitUntil(30_000) { polls.get() >= until }
    }

    @Test fun pinCodeLinkedHandsOnTheToken() {
        val code = shownCode()
        rule.onNodeWithText("Sur un ordinateur ou un téléphone : plex.tv/link, puis ce code").assertExists()
        assertTrue(account.linkPin(code))
        waitForToken()
    }

    @Test fun browserLinkPinLinkedHandsOnTheToken() {
        shownCode()
        // The browser link comes with the second (strong) PIN, which may arrive after the code.
        waitFor("Se connecter dans le navigateur")
        rule.onNodeWithText("Se connecter dans le navigateur").performClick()
        // The click starts an activity whose intent data is the sign-in URL; Robolectric keeps
        // that intent for nextStartedActivity.
        val url = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity.dataString!!
        assertTrue(url, url.startsWith("https://app.plex.tv/auth#?clientID=login-test&code="))
        // Captures the code parameter's value up to the next &.
        val strong = Regex("code=([^&]+)").find(url)!!.groupValues[1]
        assertEquals(25, strong.length)
        assertTrue(account.linkPin(strong))
        waitForToken()
    }

    @Test fun unlinkedPinGivesNoTokenAndNewCodeReplacesIt() {
        val old = shownCode()
        // Four polls with the PIN unlinked hand on nothing.
        idlePolls(4)
        assertTrue(tokens.isEmpty())
        rule.onNodeWithText("Nouveau code").performClick()
        // pairs = 2 waits until the new request's two PINs exist, four in all.
        val fresh = shownCode(pairs = 2)
        assertTrue(fresh != old)
        // The old PIN's poll was stopped with it: linking it now hands on nothing.
        account.linkPin(old)
        idlePolls(4)
        assertTrue(tokens.isEmpty())
        account.linkPin(fresh)
        waitForToken()
    }

    private fun press(k: Key) = rule.onRoot().performKeyInput { pressKey(k) }
    /** The remote's key [k]; the node it leaves focused shows on the screen. */
    private fun reach(k: Key) = press(k).let { rule.onNode(isFocused()).assertIsDisplayed() }

    // On the TV screen, with the remote's keys: the form opens below the chips and its fields and
    // "Valider" come into view as the focus moves down.
    @Config(qualifiers = "w960dp-h540dp-land")
    @Test fun passwordRefusedThenTwoFactorCodeAskedAndGiven() {
        // Signing in with the right password now also needs this code.
        account.twoFactorCode = "123456"
        shownCode()
        waitFor("Se connecter dans le navigateur")
        // Focus walks from the browser link down to Nouveau code, right to the form chip, then
        // Center opens the form with focus on its Masquer l'e-mail control.
        reach(Key.DirectionDown).assertTextEquals("Se connecter dans le navigateur")
        reach(Key.DirectionDown).assertTextEquals("Nouveau code")
        reach(Key.DirectionRight).assertTextEquals("E-mail et mot de passe")
        reach(Key.DirectionCenter).assertTextEquals("Masquer l'e-mail")
        reach(Key.DirectionDown).performTextInput(account.login)
        reach(Key.DirectionDown).performTextInput("not-the-password")
        reach(Key.DirectionDown).assertTextEquals("Valider")
        press(Key.DirectionCenter)
        waitFor("Connexion refusée (401, 401). Si le compte a la 2FA, utilisez le code plex.tv/link.")
        assertTrue(tokens.isEmpty())

        // Up from Valider lands in the password field, which is cleared before the right password
        // is typed.
        reach(Key.DirectionUp).performTextClearance()
        rule.onNode(isFocused()).performTextInput(account.password)
        reach(Key.DirectionDown).assertTextEquals("Valider")
        press(Key.DirectionCenter)
        waitFor("Ce compte a la double authentification : saisissez le code à 6 chiffres")
        rule.onNodeWithText("Code de vérification (6 chiffres)").assertExists()
        assertTrue(tokens.isEmpty())
        // The code's field opens above "Valider"; only the digits are kept.
        reach(Key.DirectionUp).performTextInput("12-34 56")
        reach(Key.DirectionDown).assertTextEquals("Valider")
        // The filtered 123456 matches twoFactorCode, so the token arrives.
        press(Key.DirectionCenter)
        waitForToken()
    }
}
