package net.zenmelor.stay.ui

import androidx.compose.runtime.Composable
import net.zenmelor.stay.BookRoute

// PLACEHOLDER until the real screen is written.
@Composable
fun StayScreen(onBack: () -> Unit, onCheckIn: (String) -> Unit, onFindStay: () -> Unit) {}
