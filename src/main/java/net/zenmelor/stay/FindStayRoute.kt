/*
 * Serializable navigation route with no arguments; being a data object, it has one instance.
 */
package net.zenmelor.stay

import kotlinx.serialization.Serializable

@Serializable
data object FindStayRoute
