/*
 * Wraps a StayViewModel as a no-argument callback that runs collectRoom each time it is invoked.
 */
package net.zenmelor.stay.ui

/** Function reference to [StayViewModel.collectRoom]. */
internal class CollectRoomReference(private val receiver: StayViewModel) : () -> Unit {
    override fun invoke() {
        receiver.collectRoom()
    }
}
