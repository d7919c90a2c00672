/*
 * Shows the online check-in registration card and sends it through a view model built with the
 * Application and a SavedStateHandle. The screen switches on the view model's stay state and shows
 * an error, the form, or a loading indicator. Each field reads and writes one of the view model's
 * value holders and shows the message stored under its key in vm.errors. Submitting goes through
 * vm.submit, and each value that vm.done emits calls onDone. The ID-type choices and the terms
 * come from the shared Services.property feed, which the dropdown can ask to reload after a failed
 * fetch.
 */
package net.zenmelor.stay.ui

import android.app.Application
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import net.zenmelor.core.ui.ErrorState
import net.zenmelor.core.ui.LoadingState
import net.zenmelor.core.ui.UiState
import net.zenmelor.core.ui.valueOrNull
import net.zenmelor.stay.data.Services

/** Online check-in: the guest's registration card. */
@Composable
fun CheckInScreen(onBack: () -> Unit, onDone: () -> Unit) {
    // viewModel only runs this initializer when the owner has no CheckInViewModel yet, so
    // recompositions reuse one instance; the Application comes from the creation extras under
    // APPLICATION_KEY.
    val vm: CheckInViewModel = viewModel(factory = viewModelFactory {
        initializer {
            CheckInViewModel(
                this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as Application,
                createSavedStateHandle(),
            )
        }
    })
    // Keyed on vm, so one collector runs per view model instance and calls onDone for every value
    // collected from done.
    LaunchedEffect(vm) { vm.done.collect { onDone() } }
    // The property feed supplies the ID-type choices and the registration terms.
    val property by Services.property.collectAsStateWithLifecycle()

    Scaffold(topBar = { BackTopBar("Online check-in", onBack) }) { padding ->
        val fill = Modifier.fillMaxSize().padding(padding)
        // Any state other than Error or Content, such as loading, falls through to LoadingState.
        when (val s = vm.stay) {
            is UiState.Error ->
                // A stay that is gone gets its own wording and no retry.
                ErrorState(
                    if (vm.gone) "This stay is no longer available. It may have been reset."
                    else s.message,
                    if (vm.gone) null else vm::load,
                    fill,
                )
            is UiState.Content -> {
                // When valueOrNull yields null, orEmpty turns it into an empty list. IdTypeField
                // then shows either a retry item or a loading item, depending on propertyFailed.
                val idTypes = property.valueOrNull?.idTypes.orEmpty()
                val propertyFailed = property is UiState.Error
                val terms = property.valueOrNull?.registrationTerms
                // Order matters here: consumeWindowInsets marks the Scaffold's insets as used so
                // imePadding does not pad twice, imePadding comes before verticalScroll so the
                // scroll viewport ends above the keyboard, and the 16dp padding sits inside the
                // scroll so it moves with the content.
                CheckInForm(
                    vm,
                    idTypes,
                    propertyFailed,
                    terms,
                    fill
                        .consumeWindowInsets(padding)
                        .imePadding()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp)
                        .navigationBarsPadding(),
                )
            }
            else -> LoadingState(fill)
        }
    }
}

/**
 * Holds no state of its own. Every value and error is read from vm, and a null entry in vm.errors
 * means that field shows no error.
 */
@Composable
private fun CheckInForm(
    vm: CheckInViewModel,
    idTypes: List<String>,
    propertyFailed: Boolean,
    terms: String?,
    modifier: Modifier,
) {
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            "Registration card",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            "We need these details for every guest. They go straight to the front desk.",
            style = MaterialTheme.typography.bodyMedium,
        )
        // Shared by the name and address fields: each word starts with a capital, and the Next
        // action moves focus to the following field.
        val keyboard = KeyboardOptions(
            capitalization = KeyboardCapitalization.Words,
            imeAction = ImeAction.Next,
        )
        FormField(vm.firstName.value, { vm.firstName.value = it }, "First name", "ci_first_name",
            vm.errors["first_name"], maxLength = 80, keyboard = keyboard)
        FormField(vm.lastName.value, { vm.lastName.value = it }, "Last name", "ci_last_name",
            vm.errors["last_name"], maxLength = 80, keyboard = keyboard)
        FormField(vm.phone.value, { vm.phone.value = it }, "Phone", "ci_phone",
            vm.errors["phone"], maxLength = 40,
            keyboard = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next))
        FormField(vm.address.value, { vm.address.value = it }, "Home address", "ci_address",
            vm.errors["address"], maxLength = 250, keyboard = keyboard)
        IdTypeField(vm.idType.value, idTypes, propertyFailed, vm.errors["id_type"],
            onPick = { vm.idType.value = it })
        // Input is cleaned before it is stored. For example, typing "ab-12 3" drops the dash and
        // space to give "ab123", and take(4) keeps "ab12".
        FormField(
            vm.idLast4.value, { vm.idLast4.value = it.filter(Char::isLetterOrDigit).take(4) },
            "Last 4 characters of your ID", "ci_id_last4",
            vm.errors["id_last4"], maxLength = 8,
            keyboard = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
                keyboardType = KeyboardType.Ascii,
                imeAction = ImeAction.Next,
            ),
        )
        FormField(vm.vehicle.value, { vm.vehicle.value = it }, "Vehicle plate (optional)", "ci_vehicle",
            vm.errors["vehicle"], maxLength = 30,
            keyboard = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
                imeAction = ImeAction.Next,
            ))
        FormField(vm.eta.value, { vm.eta.value = it }, "Arrival time (optional)", "ci_eta",
            vm.errors["eta"], maxLength = 20,
            helperText = "For example 4 pm")

        // Terms only when there are some, shown verbatim.
        if (!terms.isNullOrBlank()) {
            Text("Terms", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            Text(terms, style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.testTag("registration_terms"))
        }
        // The agree state changes only through vm.updateAgree, and its validation message is shown
        // just below under the "agree" key.
        AgreeRow(
            "I agree to the terms", vm.agree, "ci_agree",
            onChange = vm::updateAgree,
        )
        ErrorText(vm.errors["agree"])

        // The label takes all remaining width through weight(1f), which pushes the Clear button to
        // the end of the row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Sign here",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            TextButton(
                onClick = vm::clearSignature,
                modifier = Modifier.testTag("signature_clear"),
            ) { Text("Clear") }
        }
        // The pad only receives an error flag; the signature's message text is shown by the
        // ErrorText after it.
        SignaturePad(vm.signature, error = vm.errors["signature"] != null)
        ErrorText(vm.errors["signature"], Modifier.testTag("signature_error"))

        // vm.message holds a form-wide message that is kept apart from the per-field errors.
        ErrorText(vm.message, Modifier.testTag("ci_error"))
        // The button is disabled while a submit is in flight, so repeated taps cannot start a
        // second submit, and a small spinner replaces the label until it ends.
        Button(
            onClick = vm::submit,
            enabled = !vm.submitting,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .testTag("ci_submit"),
        ) {
            if (vm.submitting) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            } else {
                Text("Check in")
            }
        }
    }
}

/**
 * A read-only text field anchors a dropdown. Because onValueChange ignores input, the value only
 * changes when an item's onClick passes the chosen option to onPick.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun IdTypeField(
    value: String,
    options: List<String>,
    failed: Boolean,
    error: String?,
    onPick: (String) -> Unit,
) {
    // rememberSaveable so the open menu survives rotation, which recreates the composition.
    var expanded by rememberSaveable { mutableStateOf(false) }
    // Tapping the anchor toggles expanded through onExpandedChange, and dismissing the menu sets
    // it back to false.
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
        // The PrimaryNotEditable anchor type makes a tap open the menu rather than a text cursor
        // or keyboard.
        OutlinedTextField(
            value = value,
            onValueChange = {},
            readOnly = true,
            label = { Text("ID type") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            supportingText = error?.let { { Text(it) } },
            isError = error != null,
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                .testTag("ci_id_type"),
        )
        // The items render in a popup, so the menu container carries its own tag-as-id semantics.
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.tagsAsIds(),
        ) {
            // A failed fetch offers a retry; an empty list shows a disabled placeholder.
            if (options.isEmpty() && failed) {
                // This reloads the feed with force = true and leaves the menu open, so any options
                // that arrive afterwards appear in place.
                DropdownMenuItem(
                    text = { Text("Tap to retry") },
                    onClick = { Services.loadProperty(force = true) },
                    modifier = Modifier.testTag("ci_id_type_retry"),
                )
            } else if (options.isEmpty()) {
                // Disabled, so a tap does nothing while the list is still empty and no failure has
                // been reported.
                DropdownMenuItem(
                    text = { Text("Loading\u2026") },
                    onClick = {},
                    enabled = false,
                )
            }
            // Options always render once any exist, even if failed is true. Tags follow list
            // position, so the third option is tagged "ci_id_type_2", and a pick both stores the
            // option and closes the menu.
            options.forEachIndexed { i, option ->
                DropdownMenuItem(
                    text = { Text(option) },
                    onClick = {
                        onPick(option)
                        expanded = false
                    },
                    modifier = Modifier.testTag("ci_id_type_$i"),
                )
            }
        }
    }
}
