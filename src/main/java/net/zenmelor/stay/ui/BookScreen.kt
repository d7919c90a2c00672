/*
 * Booking form for a room chosen earlier. The room, dates and guest counts come from vm.route; the
 * ViewModel is built with a SavedStateHandle. The typed fields live in rememberSaveable state on
 * the screen and reach vm only when Book is tapped, as a GuestForm plus the card choice. The
 * ViewModel exposes submitting, a general message and per-field errors, and emits results on its
 * booked flow. The LaunchedEffect collects that flow, opens a web page when a result carries a
 * URL, and passes the token to onBooked.
 */
package net.zenmelor.stay.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

/** The guest's details for booking the room chosen on the rooms screen. */
@Composable
fun BookScreen(onBack: () -> Unit, onBooked: (String) -> Unit) {
    // viewModel() stores the ViewModel in the current owner, which inside the NavHost is this back
    // stack entry. The factory hands it the Application and a SavedStateHandle built from that
    // entry's extras.
    val vm: BookViewModel = viewModel(factory = viewModelFactory {
        initializer {
            BookViewModel(
                this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as Application,
                createSavedStateHandle(),
            )
        }
    })
    val context = LocalContext.current
    // Card payment continues on the web page; the new stay opens either way.
    LaunchedEffect(vm) {
        // Keyed on vm, so the collection starts once for each ViewModel and not on every
        // recomposition; collect keeps running until the effect leaves composition.
        vm.booked.collect { booked ->
            booked.openUrl?.let { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
            // onBooked runs after any browser launch; the nav graph sends the token on to
            // openStay.
            onBooked(booked.token)
        }
    }

    // rememberSaveable keeps the typed text across rotation and process recreation.
    var firstName by rememberSaveable { mutableStateOf("") }
    var lastName by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var requests by rememberSaveable { mutableStateOf("") }
    var eta by rememberSaveable { mutableStateOf("") }
    var agree by rememberSaveable { mutableStateOf(false) }
    var payByCard by rememberSaveable { mutableStateOf(false) }

    Scaffold(topBar = { BackTopBar("Book", onBack) }) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .consumeWindowInsets(pad)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val r = vm.route
            Text(r.roomName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // Only exactly 1 gives "night"; 0 or 2 read "nights".
            Text("${r.arrival} to ${r.departure}, ${r.nights} ${if (r.nights == 1) "night" else "nights"}")
            Text("${r.adults} adults, ${r.children} children")
            // The total line appears only when the route carries a total.
            r.total?.let { Text("Total: $it", fontWeight = FontWeight.SemiBold, modifier = Modifier.testTag("book_total")) }

            val words = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Next)
            // Errors are looked up by the API's JSON field names, such as first_name rather than
            // firstName, so a 422 for a field appears under the matching input.
            FormField(firstName, { firstName = it }, "First name", "book_first_name",
                vm.errors["first_name"], maxLength = 80, keyboard = words)
            FormField(lastName, { lastName = it }, "Last name", "book_last_name",
                vm.errors["last_name"], maxLength = 80, keyboard = words)
            // FormField ignores any edit that would exceed maxLength, so the email can never pass
            // 254 characters.
            FormField(email, { email = it }, "Email", "book_email", vm.errors["email"], maxLength = 254,
                keyboard = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next))
            FormField(phone, { phone = it }, "Phone", "book_phone", vm.errors["phone"], maxLength = 40,
                keyboard = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next))
            FormField(requests, { requests = it }, "Special requests (optional)", "book_requests",
                vm.errors["special_requests"], maxLength = 500)
            FormField(eta, { eta = it }, "Arrival time (optional)", "book_eta",
                vm.errors["eta"], maxLength = 20, helperText = "For example 4 pm")

            AgreeRow("I accept the cancellation policy", agree, "book_agree") { agree = it }
            // AgreeRow has no error slot, so the agree error is shown in its own line under the
            // row.
            ErrorText(vm.errors["agree"], Modifier.testTag("book_agree_error"))
            AgreeRow("Pay by card now", payByCard, "book_card") { payByCard = it }
            // vm.message is the general failure text, shown above the button rather than under a
            // field.
            ErrorText(vm.message, Modifier.testTag("book_error"))
            // Disabled while submitting so one tap sends one booking.
            Button(
                onClick = { vm.book(GuestForm(firstName, lastName, email, phone, requests, eta, agree), payByCard) },
                enabled = !vm.submitting,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp).testTag("book_submit"),
            ) {
                // While submitting, the spinner replaces the label inside the disabled button.
                if (vm.submitting) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                else Text("Book")
            }
        }
    }
}
