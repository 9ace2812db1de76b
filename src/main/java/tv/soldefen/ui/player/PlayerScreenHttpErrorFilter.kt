package tv.soldefen.ui.player

import androidx.media3.datasource.HttpDataSource

internal object PlayerScreenHttpErrorFilter : (Any?) -> Boolean {

    /**
     * True only for HTTP response-code errors. Anything else, including null, gives false.
     */
    override fun invoke(e: Any?): Boolean = e is HttpDataSource.InvalidResponseCodeException

}
