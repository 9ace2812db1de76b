/*
 * Draws a sign-in screen that gets an auth token three ways: a short code the user types on
 * another device, a second PIN whose web address appears as a QR code and a browser button, and an
 * e-mail and password form with an optional verification code. Keyed LaunchedEffects drive the
 * work. A change of counter requests both PINs, each new PIN id starts its own two-second poller,
 * and a false-to-true change of submit runs one sign-in attempt. Any path that yields a non-blank
 * token calls onToken. Below 700 dp the screen is one scrolling column; otherwise the panel sits
 * beside the QR code.
 */
package tv.soldefen.ui.auth

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import tv.soldefen.plex.auth.PinAuthClient
import tv.soldefen.plex.auth.TwoFactorRequired
import tv.soldefen.ui.theme.Muted
import tv.soldefen.ui.theme.accent
import tv.soldefen.ui.theme.focusRing
import tv.soldefen.ui.theme.ink
import tv.soldefen.ui.theme.panel
import tv.soldefen.ui.theme.paper
import tv.soldefen.ui.theme.signal
import tv.soldefen.ui.theme.tap

/**
 * All screen state lives in remember slots, so it survives recomposition but starts over when the
 * screen leaves composition. The pollers stop only on a token or on cancellation, so onToken may
 * be reached from more than one path.
 */
@Composable
fun LoginScreen(auth: PinAuthClient, onToken: (String) -> Unit) {
    // Placeholder shown until the first PIN arrives; padEnd and take keep the big code at exactly
    // four characters.
    var code by remember { mutableStateOf("----") }
    // While null, the short-code poller returns at once instead of looping.
    var pinId by remember { mutableStateOf<Long?>(null) }
    // qrId, qrCode and qrUrl belong to the second PIN; a blank qrUrl hides the browser chip and
    // the QR column.
    var qrId by remember { mutableStateOf<Long?>(null) }
    var qrCode by remember { mutableStateOf("") }
    var qrUrl by remember { mutableStateOf("") }
    // Starts at 0 so the PIN effect runs on first composition; each "Nouveau code" press
    // increments it and relaunches that effect.
    var counter by remember { mutableIntStateOf(0) }
    var showEmail by remember { mutableStateOf(false) }
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var verification by remember { mutableStateOf("") }
    // Set only after a TwoFactorRequired failure, and never reset here; it reveals the
    // verification field.
    var needsCode by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("Création du code…") }
    // One-shot trigger: Valider sets it to true and the sign-in effect puts it back to false when
    // done.
    var submit by remember { mutableStateOf(false) }

    // One PIN for the short code typed at plex.tv/link, a second one behind the QR code and browser link.
    LaunchedEffect(counter) {
        // Clears any error text left by an earlier attempt before new PINs are requested.
        message = "Création du code…"
        // The two requests run one after the other in the same coroutine, so the QR PIN is
        // requested only after the first call finishes; runCatching absorbs a failure of the first
        // so the second still runs.
        runCatching { withContext(Dispatchers.IO) { auth.createPin() } }
            .onSuccess {
                // Keeps only letters and digits, at most four, upper-cased: "ab-12x" becomes
                // "AB12". This trimmed value is both shown and passed to poll.
                code = it.code.filter(Char::isLetterOrDigit).take(4).uppercase()
                // Changing pinId and code restarts the short-code poller, and the old loop is
                // cancelled because its keys changed.
                pinId = it.id
                message = "Sur un ordinateur ou un téléphone : plex.tv/link, puis ce code"
            }
            .onFailure { message = it.message ?: "Code indisponible" }
        // On failure only qrUrl is emptied, which hides the QR column and the browser chip.
        runCatching { withContext(Dispatchers.IO) { auth.createPin(strong = true) } }
            .onSuccess { qrId = it.id; qrCode = it.code; qrUrl = auth.webAuthUrl(it.code) }
            .onFailure { qrUrl = "" }
    }

    // With both pinId and code as keys, a new PIN cancels the old loop and starts a fresh one.
    LaunchedEffect(pinId, code) {
        val id = pinId ?: return@LaunchedEffect
        // Errors and null results count as "no token yet", so a network failure just waits for the
        // next two-second tick.
        while (true) {
            delay(2_000)
            val token = runCatching { withContext(Dispatchers.IO) { auth.poll(id, code) } }
                .getOrNull()?.authToken
            // A blank token is treated the same as no token, and polling continues.
            if (!token.isNullOrBlank()) {
                onToken(token)
                return@LaunchedEffect
            }
        }
    }

    // Same loop for the QR PIN, but it passes the full code returned by createPin, not a trimmed
    // one.
    LaunchedEffect(qrId, qrCode) {
        val id = qrId ?: return@LaunchedEffect
        while (true) {
            delay(2_000)
            val token = runCatching { withContext(Dispatchers.IO) { auth.poll(id, qrCode) } }
                .getOrNull()?.authToken
            if (!token.isNullOrBlank()) {
                onToken(token)
                return@LaunchedEffect
            }
        }
    }

    // Runs on each change of submit; the reset to false at the end also relaunches it, and that
    // run stops at this guard.
    LaunchedEffect(submit) {
        if (!submit) return@LaunchedEffect
        message = "Connexion…"
        // Reads login, password and verification as they are at call time; on the first try
        // verification is usually still empty.
        runCatching { withContext(Dispatchers.IO) { auth.signIn(login, password, verification) } }
            .onSuccess {
                onToken(it)
            }
            .exceptionOrNull()
            ?.let {
                // After this, the user types the code and presses Valider again, and the same
                // signIn call now carries it.
                if (it is TwoFactorRequired) {
                    needsCode = true
                    message = "Ce compte a la double authentification : saisissez le code à 6 chiffres"
                } else {
                    message = it.message ?: "Connexion refusée"
                }
            }
        // Without this reset, a second Valider press would set true over true, the key would not
        // change and no new attempt would start.
        submit = false
    }

    // For example, 640 dp gives the single column with 28 and 48 sp headings, while 960 dp gives
    // the side-by-side layout with 40 and 64 sp.
    val narrow = LocalConfiguration.current.screenWidthDp < 700
    val context = LocalContext.current

    // Shared by both layouts so the texts and chips are defined once; the ColumnScope receiver
    // lets either Column call it.
    val panel: @Composable ColumnScope.() -> Unit = {
        Text("Soldefen", color = accent, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
        Text(
            "Connexion au compte",
            color = paper,
            fontSize = if (narrow) 28.sp else 40.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            code.padEnd(4, '·').take(4),
            Modifier.padding(top = 16.dp),
            color = paper,
            fontSize = (if (narrow) 48 else 64).sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = if (narrow) 10.sp else 16.sp,
            textAlign = TextAlign.Center
        )
        Text(
            message,
            Modifier.padding(top = 8.dp),
            color = Muted,
            fontSize = if (narrow) 15.sp else 20.sp
        )
        Text(
            "Google, Apple ou e-mail : choisissez-les sur la page plex.tv/link ou avec le QR code.",
            Modifier.padding(top = 6.dp),
            color = Muted,
            fontSize = 16.sp
        )
        if (qrUrl.isNotBlank()) {
            // FLAG_ACTIVITY_NEW_TASK is needed when startActivity is called from a non-Activity
            // context, and runCatching swallows failures such as no app being able to open the
            // link.
            Chip("Se connecter dans le navigateur", true, Modifier.padding(top = 20.dp)) {
                runCatching {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(qrUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }
        }
        Row(
            Modifier.padding(top = if (narrow) 14.dp else 28.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Incrementing relaunches both PIN requests; the pollers restart as soon as new ids or
            // codes are stored.
            Chip("Nouveau code") { counter++ }
            Chip(if (showEmail) "Masquer l'e-mail" else "E-mail et mot de passe") { showEmail = !showEmail }
        }
        if (showEmail) {
            Text("Adresse e-mail ou identifiant", Modifier.padding(top = 20.dp), color = paper)
            Field(login) { login = it }
            Text("Mot de passe", Modifier.padding(top = 12.dp), color = paper)
            Field(password, true) { password = it }
            if (needsCode) {
                Text("Code de vérification (6 chiffres)", Modifier.padding(top = 12.dp), color = paper)
                // Keeps digits only, up to eight: "12a 34-56" becomes "123456".
                Field(verification) { verification = it.filter(Char::isDigit).take(8) }
            }
            Row(Modifier.padding(top = 12.dp)) {
                // A press during a running attempt sets true over true, so it does not start a
                // second request.
                Chip("Valider", true) { submit = true }
            }
        }
    }

    // The narrow layout has no QR column; the early return skips the wide Row entirely.
    if (narrow) {
        Column(
            Modifier
                .fillMaxSize()
                .background(ink)
                .verticalScroll(rememberScrollState())
                .padding(20.dp)
        ) {
            panel()
        }
        return
    }

    Row(
        Modifier.fillMaxSize().background(ink).padding(48.dp),
        horizontalArrangement = Arrangement.spacedBy(48.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the panel whatever width is left after the 300 dp QR column and the 48
        // dp gap.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Center) {
            panel()
        }
        if (qrUrl.isNotBlank()) {
            Column(Modifier.width(300.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // Drawn at 260 dp inside the 300 dp column, leaving a margin on each side.
                QrCode(qrUrl, Modifier.size(260.dp))
                Text(
                    "Scannez avec votre téléphone",
                    Modifier.padding(top = 12.dp),
                    color = paper,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
                Text(
                    "Connexion avec Google, Apple ou e-mail",
                    color = Muted,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Encodes text into a QR bit matrix and paints each set module as a black square on a white
 * background. Width and height of 0 let the writer choose the smallest matrix, and the margin hint
 * keeps a one-module quiet zone. The matrix is remembered per text, so encoding runs only when the
 * URL changes; if encoding fails, only the white square is drawn.
 */
@Composable
private fun QrCode(text: String, modifier: Modifier) {
    val matrix = remember(text) {
        runCatching {
            QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 1))
        }.getOrNull()
    }
    Canvas(modifier.background(Color.White)) {
        if (matrix == null) return@Canvas
        // Fits the square matrix into the shorter side: 33 modules on a 780 px canvas give about
        // 23.6 px per cell.
        val cell = size.minDimension / matrix.width
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                if (matrix.get(x, y)) {
                    // Slight overlap hides seams between neighbouring cells.
                    val side = 0.6f + cell
                    drawRect(Color.Black, Offset(x * cell, y * cell), Size(side, side))
                }
            }
        }
    }
}

/**
 * A focusable text button that works with both touch and a D-pad: the tap modifier and a key
 * release both call onClick. Primary chips stay signal-coloured; others turn accent when focused.
 * Text is paper only on the plain panel background and ink otherwise.
 */
@Composable
private fun Chip(label: String, primary: Boolean = false, modifier: Modifier = Modifier, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val background = if (primary) signal else if (focused) accent else panel
    val foreground = if (!primary && !focused) paper else ink
    Text(
        label,
        modifier
            .onFocusChanged { focused = it.isFocused }
            .tap { onClick() }
            .onKeyEvent {
                // Acting on KeyUp fires once per press even while the key is held; returning true
                // consumes the event.
                if (it.type == KeyEventType.KeyUp && (it.key == Key.DirectionCenter || it.key == Key.Enter)) {
                    onClick()
                    true
                } else {
                    false
                }
            }
            .focusable()
            .border(2.dp, if (focused) focusRing else Color.Transparent, RoundedCornerShape(8.dp))
            .background(background, RoundedCornerShape(8.dp))
            .padding(horizontal = 18.dp, vertical = 10.dp),
        color = foreground
    )
}

/**
 * A single-line input capped at 420 dp wide; password masks the characters. The first padding
 * leaves a 6 dp gap above the box, and the second pads the text 12 dp inside the panel colour.
 */
@Composable
private fun Field(value: String, password: Boolean = false, onValueChange: (String) -> Unit) {
    BasicTextField(
        value,
        onValueChange,
        Modifier
            .widthIn(max = 420.dp)
            .fillMaxWidth()
            .padding(top = 6.dp)
            .background(panel)
            .padding(12.dp)
            .focusable(),
        textStyle = TextStyle(color = paper, fontSize = 22.sp),
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None
    )
}
