/*
 * Adapts RoomsViewModel.setChildren to an (Int) -> Unit bound to its receiver; counts are clamped
 * there to 0..12.
 */
package net.zenmelor.stay.ui

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SetChildrenReference(receiver: Any) :
    FunctionReferenceImpl(1, receiver, RoomsViewModel::class.java, "setChildren", "setChildren(I)V", 0),
    (Int) -> Unit {
    override fun invoke(p1: Int) = (receiver as RoomsViewModel).setChildren(p1)
}
