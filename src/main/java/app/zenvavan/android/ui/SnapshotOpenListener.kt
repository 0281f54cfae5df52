/*
 * Wraps a snapshot factory so each snapshot it creates is added to the Compose runtime's
 * open-snapshot set. It uses the runtime's lock and openSnapshots, which the file-level
 * suppression makes reachable. The snapshot is returned only after it is registered.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.zenvavan.android.ui

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.snapshots.SnapshotIdSet
import androidx.compose.runtime.snapshots.lock
import androidx.compose.runtime.snapshots.openSnapshots

internal class SnapshotOpenListener(
    private val block: (SnapshotIdSet) -> Snapshot,
) : (SnapshotIdSet) -> Snapshot {
    override fun invoke(ids: SnapshotIdSet): Snapshot {
        val snapshot = block(ids)
        // Register the new snapshot as open under the runtime's global lock.
        synchronized(lock) {
            openSnapshots = openSnapshots.set(snapshot.snapshotId)
        }
        return snapshot
    }
}
