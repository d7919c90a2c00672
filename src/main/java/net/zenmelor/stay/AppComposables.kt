/*
 * Defines the app's top-level composable lambdas. navGraph creates a NavHost that starts at
 * HomeRoute and maps each typed route to its screen, turning screen callbacks into navigate calls
 * or the back and openStay helpers. appSurface places navGraph inside a full-size Surface whose
 * modifier adds tagsAsIds, and stayApp simply calls StayApp.
 */
package net.zenmelor.stay

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import net.zenmelor.stay.ui.BookScreen
import net.zenmelor.stay.ui.CheckInScreen
import net.zenmelor.stay.ui.FindStayScreen
import net.zenmelor.stay.ui.HomeScreen
import net.zenmelor.stay.ui.RoomsScreen
import net.zenmelor.stay.ui.StayScreen
import net.zenmelor.stay.ui.tagsAsIds

internal object AppComposables {
    val stayApp: @Composable (() -> Unit) = {
        StayApp()
    }

    // Navigation graph: every destination is a typed route, all navigations are single-top.
    val navGraph: @Composable (() -> Unit) = {
        val nav = rememberNavController()
        NavHost(navController = nav, startDestination = HomeRoute) {
            composable<HomeRoute> {
                HomeScreen(
                    onViewRooms = { nav.navigate(RoomsRoute) { launchSingleTop = true } },
                    onFindYourStay = { nav.navigate(FindStayRoute) { launchSingleTop = true } },
                    onOpenStay = { nav.openStay(it) },
                )
            }
            composable<RoomsRoute> {
                RoomsScreen(
                    onBack = { nav.back() },
                    onBookRoom = { nav.navigate(it) { launchSingleTop = true } },
                )
            }
            composable<BookRoute> {
                BookScreen(
                    onBack = { nav.back() },
                    onBooked = { nav.openStay(it) },
                )
            }
            composable<FindStayRoute> {
                FindStayScreen(
                    onBack = { nav.back() },
                    onFound = { nav.openStay(it) },
                )
            }
            // onFindStay calls nav.back() rather than navigating to FindStayRoute, so it never
            // pushes a new entry.
            composable<StayRoute> {
                StayScreen(
                    onBack = { nav.back() },
                    onCheckIn = { nav.navigate(CheckInRoute(it)) { launchSingleTop = true } },
                    onFindStay = { nav.back() },
                )
            }
            composable<CheckInRoute> {
                CheckInScreen(
                    onBack = { nav.back() },
                    onDone = { nav.back() },
                )
            }
        }
    }

    val appSurface: @Composable (() -> Unit) = {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .tagsAsIds(),
            content = AppComposables.navGraph,
        )
    }
}
