/*
 * Collects the view model's opened tokens and passes each one to onOpenStay until cancelled.
 */
package net.zenmelor.stay.ui

class OpenedEffect(
    private val vm: HomeViewModel,
    private val onOpenStay: (String) -> Unit,
) {
    suspend operator fun invoke() {
        vm.opened.collect(OpenedCollector(onOpenStay))
    }
}
