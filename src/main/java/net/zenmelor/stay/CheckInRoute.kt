/*
 * Serializable navigation route whose only argument is a token string.
 */
package net.zenmelor.stay

import kotlinx.serialization.Serializable

@Serializable
data class CheckInRoute(val token: String)
