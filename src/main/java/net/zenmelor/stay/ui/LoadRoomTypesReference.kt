/*
 * Wraps RoomsViewModel.loadRoomTypes as a no-argument function bound to one receiver, carrying its
 * name and signature for reflection.
 */
package net.zenmelor.stay.ui

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class LoadRoomTypesReference(receiver: Any) :
    FunctionReferenceImpl(0, receiver, RoomsViewModel::class.java, "loadRoomTypes", "loadRoomTypes()V", 0),
    () -> Unit {
    override fun invoke() = (receiver as RoomsViewModel).loadRoomTypes()
}
