package app.dornetra.shared.sync

/**
 * One library the sync engine carries. Each library is a [pending]
 * producer (local edits to send) that [merge]s whatever the server
 * returns. [pending] gets `now` to stamp `updatedAt`.
 */
interface SyncedLibrary {
    /** Wire key the server stores this document under. */
    val key: String

    /** Local edits to push, or null when there is nothing to send. */
    suspend fun pending(now: Long): LibraryDoc?

    /** Merge a server-winning document into local state. */
    suspend fun merge(remote: LibraryDoc)
}
