/*
 * Adapts a StayViewModel into a plain callback that runs sendRequest each time it is invoked.
 */
package net.zenmelor.stay.ui

/** Function reference to [StayViewModel.sendRequest]. */
internal class SendRequestReference(
    private val receiver: StayViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.sendRequest()
    }
}
