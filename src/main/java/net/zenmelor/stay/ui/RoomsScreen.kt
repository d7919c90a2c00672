package net.zenmelor.stay.ui

import androidx.compose.runtime.Composable
import net.zenmelor.stay.BookRoute

// PLACEHOLDER until the real screen is written.
@Composable
fun RoomsScreen(onBack: () -> Unit, onBookRoom: (BookRoute) -> Unit) {}
