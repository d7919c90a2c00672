/*
 * Serializable route keyed by token; openStay builds it after popping the back stack back to
 * HomeRoute.
 */
package net.zenmelor.stay

import kotlinx.serialization.Serializable

@Serializable
data class StayRoute(val token: String)
