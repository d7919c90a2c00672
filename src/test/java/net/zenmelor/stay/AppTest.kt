/*
 * Shared base for the Compose UI tests. The rule launches MainActivity, and waitFor polls the
 * unmerged semantics tree until a matching node exists or the timeout ends (15 seconds by
 * default). tap and type wait for the tag, scroll the node into view, and then click or replace
 * its text. The subclasses rely on these helpers to follow navigation between screens without
 * fixed sleeps.
 */
package net.zenmelor.stay

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.net.Socket
import java.net.URI
import org.junit.BeforeClass
import org.junit.Rule

/** Runs MainActivity under Robolectric against the stub API that the build starts (stay.api.url). */
abstract class AppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * With useUnmergedTree, nodes merged into a parent, such as a Text inside a Button, still
     * match by tag or text.
     */
    fun waitFor(matcher: SemanticsMatcher, timeout: Long = 15_000) =
        rule.waitUntil(timeout) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    fun waitForTag(tag: String) = waitFor(hasTestTag(tag))

    fun waitForText(text: String) = waitFor(hasText(text, substring = true))

    fun tap(tag: String) {
        waitForTag(tag)
        // performScrollTo brings the node into view inside its scroll container before the click.
        rule.onNodeWithTag(tag).performScrollTo().performClick()
    }

    fun type(tag: String, text: String) {
        waitForTag(tag)
        // performTextReplacement replaces the field's whole content instead of appending to it.
        rule.onNodeWithTag(tag).performScrollTo().performTextReplacement(text)
    }

    companion object {
        /** The build starts the stub just before the tests; wait until it takes connections. */
        @JvmStatic
        @BeforeClass
        fun awaitStub() {
            val url = URI(System.getProperty("stay.api.url"))
            // There are at most 100 tries 100 ms apart, about ten seconds. If the stub never
            // answers, the loop just ends, and the tests fail at their first call.
            repeat(100) {
                if (runCatching { Socket(url.host, url.port).close() }.isSuccess) return
                Thread.sleep(100)
            }
        }
    }
}
