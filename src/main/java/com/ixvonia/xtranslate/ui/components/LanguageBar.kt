/*
 * Renders a row of two language dropdowns with a swap button between them, and forwards every pick
 * or swap to the caller's callbacks without keeping the chosen languages itself. Each dropdown
 * reads the favorites set from a shared store and turns it into a menu list through buildEntries.
 * That list puts the automatic option first when allowed, then starred favorites, a divider, and
 * the remaining languages. Tapping a star writes to the store, and the store's new set rebuilds
 * the menu while it stays open.
 */
package com.ixvonia.xtranslate.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.ixvonia.xtranslate.R
import com.ixvonia.xtranslate.data.FavoritesStore
import com.ixvonia.xtranslate.data.Language
import com.ixvonia.xtranslate.data.Languages

/**
 * Compact language picker row: source dropdown, swap button and target dropdown.
 * The source side always offers the automatic option; the target side only when [allowAuto] is set.
 */
@Composable
fun LanguageBar(
    source: Language,
    target: Language,
    onSource: (Language) -> Unit,
    onTarget: (Language) -> Unit,
    onSwap: () -> Unit,
    modifier: Modifier = Modifier,
    allowAuto: Boolean = true,
) {
    // Both dropdowns take weight 1f, so they split the width left over by the fixed 36dp swap
    // button equally.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CompactLanguageDropdown(
            language = source,
            onSelect = onSource,
            allowAuto = true,
            modifier = Modifier.weight(1f),
        )
        IconButton(
            onClick = onSwap,
            modifier = Modifier.size(36.dp),
        ) {
            Icon(
                imageVector = Icons.Default.SwapHoriz,
                contentDescription = stringResource(R.string.swap_languages),
            )
        }
        // Only this side takes allowAuto from the caller, so a target without the automatic option
        // is possible while the source keeps it.
        CompactLanguageDropdown(
            language = target,
            onSelect = onTarget,
            allowAuto = allowAuto,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * A single language picker dropdown with tappable favorite stars.
 *
 * - Favorites are pinned to the top of the menu
 * - Tapping the row's text selects the language
 */
@Composable
private fun CompactLanguageDropdown(
    language: Language,
    onSelect: (Language) -> Unit,
    allowAuto: Boolean,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The store is looked up once and kept across recompositions, and the remember has no key tied
    // to the context.
    val store = remember { FavoritesStore.get(context) }
    // Each new favorites set triggers recomposition, which refreshes the stars and the pinned
    // order.
    val favorites by store.favorites.collectAsState()
    var expanded by remember { mutableStateOf(false) }

    // Sorting and splitting run again only when favorites or allowAuto change, not on every
    // recomposition.
    val entries = remember(favorites, allowAuto) { buildEntries(favorites, allowAuto) }

    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it },
        modifier = modifier,
    ) {
        // Outlined card acting as the dropdown anchor
        OutlinedCard(
            modifier = Modifier
                .menuAnchor(MenuAnchorType.PrimaryNotEditable, true)
                .fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            Text(
                text = "${language.flag}  ${language.displayName}",
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                maxLines = 1,
            )
        }

        // The 420dp cap keeps a long language list from filling the screen.
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.heightIn(max = 420.dp),
        ) {
            // The select callback closes the menu, but the star toggle leaves expanded alone, so
            // the user sees the language move between sections at once.
            entries.forEach { entry ->
                when (entry) {
                    is Entry.Item -> LanguageRow(
                        lang = entry.lang,
                        isFavorite = entry.isFavorite,
                        showToggle = entry.canFavorite,
                        onClick = {
                            onSelect(entry.lang)
                            expanded = false
                        },
                        onToggleFavorite = { store.toggle(entry.lang.code) },
                    )
                    Entry.Divider -> HorizontalDivider()
                }
            }
        }
    }
}

@Composable
private fun LanguageRow(
    lang: Language,
    isFavorite: Boolean,
    showToggle: Boolean,
    onClick: () -> Unit,
    onToggleFavorite: () -> Unit,
) {
    // Without showToggle the trailing icon is null, so the row shows no star at all rather than a
    // disabled one.
    DropdownMenuItem(
        text = { Text("${lang.flag}  ${lang.displayName}") },
        onClick = onClick,
        trailingIcon = if (showToggle) {
            {
                IconButton(onClick = onToggleFavorite) {
                    Icon(
                        imageVector = if (isFavorite) Icons.Filled.Star else Icons.Outlined.StarOutline,
                        contentDescription = lang.displayName,
                    )
                }
            }
        } else null,
    )
}

/**
 * For example, with favorites {b} and languages a, b, c (sorted by name) and allowAuto true, the
 * result is Auto, b★, Divider, a, c. With favorites empty it is Auto, a, b, c, with no divider.
 */
private fun buildEntries(
    favorites: Set<String>,
    allowAuto: Boolean,
): List<Entry> = buildList {
    // Auto is marked canFavorite = false, so it never shows a star and never enters the pinned
    // section.
    if (allowAuto) add(Entry.Item(lang = Languages.Auto, isFavorite = false, canFavorite = false))

    // Lowercasing makes the order ignore case. Both sections keep this order because they are
    // filtered from the sorted list.
    val sorted = Languages.Concrete.sortedBy { it.displayName.lowercase() }
    // Favorite codes with no match in Languages.Concrete are simply ignored.
    val pinned = sorted.filter { it.code in favorites }
    val rest = sorted.filter { it.code !in favorites }

    if (pinned.isNotEmpty()) {
        pinned.forEach { add(Entry.Item(lang = it, isFavorite = true, canFavorite = true)) }
        // The divider appears only when both sections have items, so there is never a trailing or
        // lone divider.
        if (rest.isNotEmpty()) add(Entry.Divider)
    }
    rest.forEach { add(Entry.Item(lang = it, isFavorite = false, canFavorite = true)) }
}
