/*
 * A zero-argument function reference bound to a HomeViewModel. Invoking it calls tryDemo on that
 * receiver, so a receiver of any other type throws ClassCastException.
 */
package net.zenmelor.stay.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
class TryDemoReference(boundReceiver: Any?) :
    FunctionReferenceImpl(
        0,
        boundReceiver,
        HomeViewModel::class.java,
        "tryDemo",
        "tryDemo()V",
        0,
    ),
    Function0<Unit> {
    override fun invoke() {
        (receiver as HomeViewModel).tryDemo()
    }
}
