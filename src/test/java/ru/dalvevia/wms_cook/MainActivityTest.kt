/*
 * Drives the code screen with Compose test rules against a local HTTP stub that accepts only
 * 04321. Each test gets its own stub and a fixed device id. It types into the one text-input node,
 * then checks the button state or waits for the screen's reply text.
 */
package ru.dalvevia.wms_cook

import android.provider.Settings
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.ServerSocket
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val backend = BackendStub("04321")
    /**
     * Getters look the node up again on each use, so every check sees the current tree after
     * recomposition.
     */
    private val field get() = rule.onNode(hasSetTextAction())
    private val button get() = rule.onNodeWithText("Войти")

    @Before
    fun setUp() {
        Settings.Secure.putString(rule.activity.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        // The stub binds a free port when it starts, so its address is set here for each test; the
        // tests rely on this property to reach it.
        System.setProperty("backend.url", backend.url)
    }

    @After
    fun tearDown() = backend.close()

    /**
     * Waits up to 5000 ms for any node showing the expected text, because the reply comes back
     * over the network after the click.
     */
    private fun press(expected: String) {
        button.performClick()
        rule.waitUntil(5000) { rule.onAllNodes(hasText(expected)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun codeScreenTakesOnlyDigits() {
        button.assertIsNotEnabled()
        // Typing 12a must leave the button disabled, and the next check expects only 12, so input
        // with a non-digit is dropped whole rather than filtered.
        field.assert(hasText("Введите код")).performTextInput("12a")
        button.assertIsNotEnabled()
        field.performTextInput("12")
        field.assertTextEquals("Введите код", "12")
        button.assertIsEnabled()
    }

    @Test
    fun rightCodeOpensAccess() {
        field.performTextInput("04321")
        press("Доступ открыт")
    }

    @Test
    fun buttonWaitsForAnswer() {
        // Nothing ever reads from this socket, so the request gets no answer and the loading state
        // stays on screen long enough to check.
        val silent = ServerSocket(0) // never answers
        System.setProperty("backend.url", "http://127.0.0.1:${silent.localPort}")
        field.performTextInput("1")
        button.performClick()
        rule.onNodeWithText("Загрузка...").assertIsNotEnabled()
        silent.close()
    }

    @Test
    fun wrongCodeKeepsCodeScreen() {
        field.performTextInput("1234")
        press("Код неправильный")
        field.assertTextEquals("Введите код", "1234")
    }

    @Test
    fun eighthPressAfterSevenFailuresIsRefused() {
        // The stub never accepts code 1, so all seven presses fail and the eighth must show the
        // limit message instead.
        field.performTextInput("1")
        repeat(7) { press("Код неправильный") }
        press("Слишком много попыток")
    }
}
