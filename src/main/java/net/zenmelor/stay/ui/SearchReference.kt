package net.zenmelor.stay.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument bound reference; each call cancels any running search.
 */
private class SearchReference(receiver: Any) :
    FunctionReferenceImpl(0, receiver, RoomsViewModel::class.java, "search", "search()V", 0),
    () -> Unit {
    override fun invoke() = (receiver as RoomsViewModel).search()
}
