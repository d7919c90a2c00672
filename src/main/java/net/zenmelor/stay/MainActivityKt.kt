package net.zenmelor.stay

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import net.zenmelor.core.stay.Property
import net.zenmelor.core.ui.RiftTheme
import net.zenmelor.core.ui.parseHexColor
import net.zenmelor.core.ui.valueOrNull
import net.zenmelor.stay.data.Services

/**
 * Accent used while the property has not loaded yet or has no usable accent
 * colour of its own.
 */
internal val FallbackAccent = Color(0xFF1F8F74)

@Composable
internal fun StayApp() {
    // Lifecycle-aware collection stops reading the flow while the activity is below STARTED.
    val property by Services.property.collectAsStateWithLifecycle()

    // Keyed on Unit, so loading starts once per composition entry, not on every recomposition.
    LaunchedEffect(Unit) { Services.loadProperty() }

    RiftTheme(
        brand = parseHexColor(property.valueOrNull?.accent, fallback = FallbackAccent),
    ) {
        AppComposables.appSurface()
    }
}

// --- Navigation -------------------------------------------------------------

/**
 * Opening a stay keeps Home below it and never stacks the same stay twice.
 * Going back pops the back stack; when there is nothing left to pop, it
 * goes to Home instead.
 */
internal fun NavHostController.openStay(token: String) {
    navigate(StayRoute(token)) {
        // Pops everything above Home but keeps Home itself, since inclusive defaults to false.
        popUpTo(HomeRoute)
        launchSingleTop = true
    }
}

internal fun NavHostController.back() {
    if (!popBackStack()) navigate(HomeRoute)
}
