/*
 * Forwards each opened-stay token from the flow to the onOpenStay callback.
 */
package net.zenmelor.stay.ui

import kotlinx.coroutines.flow.FlowCollector

class OpenedCollector(private val onOpenStay: (String) -> Unit) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        onOpenStay.invoke(value)
    }
}
