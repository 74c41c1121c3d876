/*
 * Launches MainActivity with a plain compose rule and taps each bottom bar label in turn. After
 * each tap it checks for a text that only that tab shows. It ends back on Convo, so returning to
 * the start tab is covered too.
 */
package com.ixvonia.xtranslate

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnConvoAndBottomBarReachesEveryTab() {
        rule.onNodeWithText("Tap Start and begin the conversation.").assertIsDisplayed()
        rule.onNodeWithText("Scan").performClick()
        rule.onNodeWithText("Take Photo").assertIsDisplayed()
        rule.onNodeWithText("Listen").performClick()
        rule.onNodeWithText("Tap to record").assertExists()
        rule.onNodeWithText("Type").performClick()
        rule.onNodeWithText("Send reply (B → A)").assertIsDisplayed()
        rule.onNodeWithText("Voice").performClick()
        // The Voice tab shows two Hold to talk buttons, so their count is asserted instead of a
        // single node.
        rule.onAllNodesWithText("Hold to talk").assertCountEquals(2)
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Check for updates").assertExists()
        rule.onNodeWithText("Convo").performClick()
        rule.onNodeWithText("Start").assertIsDisplayed()
    }
}
