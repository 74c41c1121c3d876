/*
 * Builds the settings screen from a Settings object remembered for the composition and from the
 * view model's state. Profile rows, the add-key form, the model field and the distribution URL
 * write straight to that object. After any profile change, changed() rereads the profiles and
 * active id into local state and calls vm.refreshApiKeyStatus(), so both this list and the other
 * screens follow it. Voices go through the view model instead. The update check runs UpdateChecker
 * in a coroutine and shows its last result under the button.
 */
package com.ixvonia.xtranslate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.ixvonia.xtranslate.data.Settings
import com.ixvonia.xtranslate.data.UpdateChecker
import com.ixvonia.xtranslate.data.UpdateStatus
import com.ixvonia.xtranslate.data.Voice
import com.ixvonia.xtranslate.viewmodel.TranslationViewModel
import kotlinx.coroutines.launch

/** Settings tab: API key profiles, voices, the chat model and the update check. */
@Composable
fun SettingsRouteContent(vm: TranslationViewModel) {
    val context = LocalContext.current
    val settings = remember { Settings(context) }
    val state by vm.state.collectAsState()
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current

    // The rows draw these copies, not Settings itself, so a profile write that is not followed by
    // changed() does not show.
    var profiles by remember { mutableStateOf(settings.profiles()) }
    // This is null when Settings has no active profile, and then no row's radio button is
    // selected.
    var activeId by remember { mutableStateOf(settings.activeProfile()?.id) }
    // Every profile change reloads the list and tells the screens whether a key is set now.
    fun changed() {
        profiles = settings.profiles()
        activeId = settings.activeProfile()?.id
        vm.refreshApiKeyStatus()
    }
    var newKey by remember { mutableStateOf("") }
    var newLabel by remember { mutableStateOf("") }
    // Holds the id of the row in rename mode, or null. Being a single value, it allows only one
    // row in rename mode at a time.
    var renamingId by remember { mutableStateOf<String?>(null) }
    var renameText by remember { mutableStateOf("") }
    // Seeded from Settings once; each keystroke then updates both this state and settings.model.
    var model by remember { mutableStateOf(settings.model) }
    var distributionUrl by remember { mutableStateOf(settings.distributionUrl) }
    var update by remember { mutableStateOf<UpdateStatus?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("API keys", style = MaterialTheme.typography.titleMedium)
        // The whole row is selectable, and tapping it makes that profile active. The radio button
        // has onClick = null, so the row takes the tap instead.
        profiles.forEach { p ->
            Row(
                Modifier.selectable(p.id == activeId) { settings.activeProfileId = p.id; changed() },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = p.id == activeId, onClick = null)
                if (renamingId == p.id) {
                    OutlinedTextField(renameText, { renameText = it }, Modifier.weight(1f), label = { Text("New name") })
                    // Saves renameText as typed and leaves rename mode before changed() rereads
                    // the labels.
                    TextButton(onClick = { settings.renameProfile(p.id, renameText); renamingId = null; changed() }) {
                        Text("Save")
                    }
                } else {
                    Text(p.label, Modifier.weight(1f))
                    // Prefills the field with the current label. Tapping another row's edit button
                    // moves rename mode there and overwrites any unsaved text.
                    IconButton(onClick = { renamingId = p.id; renameText = p.label }) {
                        Icon(Icons.Filled.Edit, "Rename ${p.label}")
                    }
                }
                // Removal also ends in changed(), which rereads activeId. If the active profile is
                // removed, the selected row becomes whatever Settings now reports.
                IconButton(onClick = { settings.removeProfile(p.id); changed() }) {
                    Icon(Icons.Filled.Delete, "Remove ${p.label}")
                }
            }
        }
        OutlinedTextField(newKey, { newKey = it }, Modifier.fillMaxWidth(), label = { Text("API key") }, singleLine = true)
        OutlinedTextField(newLabel, { newLabel = it }, Modifier.fillMaxWidth(), label = { Text("Label (optional)") }, singleLine = true)
        // Clearing both fields after adding disables the button again until a non-blank key is
        // typed.
        Button(
            onClick = { settings.addProfile(newKey, newLabel); newKey = ""; newLabel = ""; changed() },
            enabled = newKey.isNotBlank(),
        ) { Text("Add key") }

        HorizontalDivider()
        VoicePicker("My voice", state.myVoice, vm::setMyVoice)
        VoicePicker("Their voice", state.theirVoice, vm::setTheirVoice)
        OutlinedTextField(
            model, { model = it; settings.model = it }, Modifier.fillMaxWidth(),
            label = { Text("Model") }, singleLine = true,
        )

        HorizontalDivider()
        OutlinedTextField(
            distributionUrl, { distributionUrl = it; settings.distributionUrl = it }, Modifier.fillMaxWidth(),
            label = { Text("Distribution URL") }, singleLine = true,
        )
        // The check uses the stored URL, which the field above has already written, and the
        // installed build's version code. The result replaces any earlier one when the coroutine
        // finishes.
        OutlinedButton(onClick = {
            scope.launch { update = UpdateChecker().check(settings.distributionUrl, BuildConfig.VERSION_CODE) }
        }) { Text("Check for updates") }
        // Shows nothing before the first check. Otherwise it shows the running version name when
        // up to date, a Download button that opens apkUrl, or the error message in the error
        // colour.
        when (val u = update) {
            null -> {}
            UpdateStatus.UpToDate -> Text("Up to date (${BuildConfig.VERSION_NAME})")
            is UpdateStatus.Available -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${u.versionName} is available", Modifier.weight(1f))
                TextButton(onClick = { uriHandler.openUri(u.apkUrl) }) { Text("Download") }
            }
            is UpdateStatus.Error -> Text(u.message, color = MaterialTheme.colorScheme.error)
        }
    }
}

/**
 * A full-width button shows the chosen voice's id and description and opens a menu of every Voice
 * entry. Picking one calls onSelect and closes the menu; only expanded is kept here.
 */
@Composable
private fun VoicePicker(label: String, selected: Voice, onSelect: (Voice) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
            Text("$label: ${selected.id} (${selected.description})")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            Voice.entries.forEach { voice ->
                DropdownMenuItem(
                    text = { Text("${voice.id} — ${voice.description}") },
                    onClick = { onSelect(voice); expanded = false },
                )
            }
        }
    }
}
