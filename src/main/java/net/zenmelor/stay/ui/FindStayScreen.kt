/*
 * Shows a form that looks up a stay by confirmation number and last name, and reports a match
 * through onFound. The two fields' text lives in saveable state on this screen. Validation errors,
 * a general message and the searching flag are read from FindStayViewModel. Pressing the button or
 * the keyboard's Go action hands the current text to vm.lookup, and each value the view model
 * emits on found is forwarded to the caller.
 */
package net.zenmelor.stay.ui

import android.app.Application
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun FindStayScreen(onBack: () -> Unit, onFound: (String) -> Unit) {
    // The factory reads the Application from the creation extras to build the view model;
    // viewModel() runs this initializer only when the owner has no instance yet, so recomposition
    // keeps the same vm.
    val factory = viewModelFactory {
        initializer {
            val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as Application
            createSavedStateHandle()
            FindStayViewModel(app)
        }
    }
    val vm: FindStayViewModel = viewModel(factory = factory)
    // Keyed on vm, so the collector starts once per view model instance and stops when the screen
    // leaves composition; every value from found is passed to onFound.
    LaunchedEffect(vm) { vm.found.collect { onFound(it) } }

    // Both fields are saved across configuration changes and process death.
    var code by rememberSaveable { mutableStateOf("") }
    var lastName by rememberSaveable { mutableStateOf("") }

    // Order matters: the scaffold padding is applied and its insets consumed before imePadding, so
    // bar insets are not counted twice, and scrolling comes after so fields can move above the
    // keyboard.
    Scaffold(topBar = { BackTopBar("Find my stay", onBack) }) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .consumeWindowInsets(pad)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Enter the confirmation number from your booking email and the last name on the booking.",
                style = MaterialTheme.typography.bodyMedium,
            )
            // An edit longer than 20 characters is dropped whole rather than cut: pasting 25
            // characters leaves the previous value unchanged.
            OutlinedTextField(
                value = code,
                onValueChange = { if (it.length <= 20) code = it },
                label = { Text("Confirmation number") },
                singleLine = true,
                supportingText = vm.codeError?.let { { Text(it) } },
                isError = vm.codeError != null,
                modifier = Modifier.fillMaxWidth().testTag("lookup_code"),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    imeAction = ImeAction.Next,
                ),
            )
            // The last name has the same drop-whole rule at 80 characters, and its Go key submits
            // exactly as the button does.
            OutlinedTextField(
                value = lastName,
                onValueChange = { if (it.length <= 80) lastName = it },
                label = { Text("Last name") },
                singleLine = true,
                supportingText = vm.lastNameError?.let { { Text(it) } },
                isError = vm.lastNameError != null,
                modifier = Modifier.fillMaxWidth().testTag("lookup_last_name"),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Words,
                    imeAction = ImeAction.Go,
                ),
                keyboardActions = KeyboardActions(onGo = { vm.lookup(code, lastName) }),
            )
            // Shows the view model's general message under the fields, separate from the per-field
            // errors.
            ErrorText(vm.message, Modifier.testTag("lookup_error"))
            // The button is disabled while a search runs, which blocks repeat taps, and a small
            // spinner replaces its label until searching turns false.
            Button(
                onClick = { vm.lookup(code, lastName) },
                enabled = !vm.searching,
                modifier = Modifier.fillMaxWidth().testTag("lookup_submit"),
            ) {
                if (vm.searching) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Text("Find my stay")
                }
            }
        }
    }
}
