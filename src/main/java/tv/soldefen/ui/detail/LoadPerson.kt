/*
 * Fetches person details for a cast entry's role; a failed or null lookup returns a default
 * PersonInfo.
 */
package tv.soldefen.ui.detail

import tv.soldefen.plex.PersonInfo
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.ServerEndpoint

internal fun loadPerson(
    client: PlexClient,
    endpoint: ServerEndpoint,
    entry: CastEntry,
    accountToken: String
): PersonInfo = runCatching { client.person(endpoint, entry.role, accountToken) }.getOrNull() ?: PersonInfo()
