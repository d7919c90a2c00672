/*
 * Argument-free route that openStay pops back to and back() navigates to when nothing is left to
 * pop.
 */
package net.zenmelor.stay

import kotlinx.serialization.Serializable

@Serializable
data object HomeRoute
