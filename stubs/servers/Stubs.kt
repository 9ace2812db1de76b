// Starts all the stand-ins of the outside servers together (not app code): the media server, a second
// media server shared by a pending invitation, the account service, the people service and the release
// feed, each on a loopback port, and gives the value of the soldefen.hosts setting that points the
// app's fixed addresses at them. Tests: Stubs.start(); a person's run: main (see README, "Stand-ins").
package tv.soldefen.stubs

class Stubs private constructor(private val port: Int) {
    private fun at(n: Int) = if (port == 0) 0 else port + n

    val media = MediaServer().also { it.start(at(0)) }
    val sharedMedia = MediaServer(token = "stub-alice-token", clientIdentifier = "stub-server-alice").also { it.start(at(4)) }
    val account = AccountService(AccountService.StubServer("Maison", media.clientIdentifier, media.token, media.baseUrl)).also {
        it.start(at(1))
        it.invite("Alice", AccountService.StubServer("Chez Alice", sharedMedia.clientIdentifier, sharedMedia.token, sharedMedia.baseUrl))
    }
    val people = PeopleService().also { it.start(at(2)) }
    val feed = ReleaseFeed().also { it.start(at(3)) }

    /** The value of the soldefen.hosts setting (tv.soldefen.common.OutsideHosts) for these stand-ins. */
    val hosts: String = "plex.tv=${account.baseUrl}," +
        "discover.provider.plex.tv=${people.baseUrl},api.github.com=${feed.baseUrl}"

    fun stop() {
        listOf(media::stop, sharedMedia::stop, account::stop, people::stop, feed::stop).forEach { runCatching { it() } }
    }

    companion object {
        /** Starts them all; [port] 0 takes free ports, else port, port+1, … port+4. */
        fun start(port: Int = 0) = Stubs(port)
    }
}

/**
 * A person's run: starts the stand-ins until killed. args[0]: the first port (default 0 = free ports);
 * args[1]: a two-factor code the account's sign-in then asks for.
 */
fun main(args: Array<String>) {
    val s = Stubs.start(args.firstOrNull()?.toInt() ?: 0)
    s.account.twoFactorCode = args.getOrNull(1)
    println(
        """
        |media server   ${s.media.baseUrl}  (token ${s.media.token})
        |shared server  ${s.sharedMedia.baseUrl}  (token ${s.sharedMedia.token}, shared by Alice's pending invitation)
        |account        ${s.account.baseUrl}  (login ${s.account.login} / ${s.account.password}, two-factor ${s.account.twoFactorCode ?: "off"}, account token ${s.account.accountToken})
        |people         ${s.people.baseUrl}
        |release feed   ${s.feed.baseUrl}  (version ${s.feed.version})
        |setting        -Dsoldefen.hosts=${s.hosts}
        |link a PIN     curl -X PUT '${s.account.baseUrl}/api/v2/pins/link?code=CODE&X-Plex-Token=${s.account.accountToken}'
        """.trimMargin(),
    )
    Thread.currentThread().join()
}
