/*
 * Lets callers pass setAdults as an (Int) -> Unit callback; setAdults clamps the count to 1..12.
 */
package net.zenmelor.stay.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [RoomsViewModel.setAdults]. */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SetAdultsReference(receiver: Any) :
    FunctionReferenceImpl(1, receiver, RoomsViewModel::class.java, "setAdults", "setAdults(I)V", 0),
    (Int) -> Unit {
    override fun invoke(p1: Int) = (receiver as RoomsViewModel).setAdults(p1)
}
