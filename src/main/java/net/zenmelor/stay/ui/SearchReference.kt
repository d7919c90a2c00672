/*
 * Exposes RoomsViewModel.search as a bound no-argument function value, so it can be passed as an
 * action.
 */
package net.zenmelor.stay.ui

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SearchReference(receiver: Any) :
    FunctionReferenceImpl(0, receiver, RoomsViewModel::class.java, "search", "search()V", 0),
    () -> Unit {
    override fun invoke() = (receiver as RoomsViewModel).search()
}
