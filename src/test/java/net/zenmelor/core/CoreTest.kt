/*
 * Calls StayApi against the stub server at stay.api.url and checks which ApiError each kind of
 * failure becomes, and also checks parseHexColor. failure runs one call in runBlocking and returns
 * the error carried by the ApiException. If the call succeeds instead, it throws an
 * AssertionError, which the ApiException catch does not catch, so the test fails.
 */
package net.zenmelor.core

import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.runBlocking
import net.zenmelor.core.net.ApiClient
import net.zenmelor.core.net.ApiError
import net.zenmelor.core.net.ApiException
import net.zenmelor.core.stay.StayApi
import net.zenmelor.core.ui.parseHexColor
import net.zenmelor.stay.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test

/** How the stub's answers become [ApiError]s, and the accent colour's parsing. */
class CoreTest {
    private val url = System.getProperty("stay.api.url")

    /**
     * The default api points at the stub. Tests that need a different base URL or an unreachable
     * host pass their own.
     */
    private fun failure(api: StayApi = StayApi(ApiClient(url)), call: suspend StayApi.() -> Unit): ApiError =
        runBlocking {
            try {
                api.call()
                throw AssertionError("no error")
            } catch (e: ApiException) {
                e.error
            }
        }

    @Test
    fun unknownTokenIsUnauthorized() {
        val error = failure { forStay("no-such-token").stay() }
        assertEquals(ApiError.Unauthorized("This stay is no longer available. Please find it again."), error)
    }

    @Test
    fun refusalCarriesFieldErrors() {
        val error = failure { lookup("ZZZZZZ", "Nobody") } as ApiError.Validation
        assertEquals("We couldn't find a booking with that confirmation number and last name.", error.fieldError("code"))
        assertNull(error.fieldError("last_name"))
    }

    @Test
    fun otherStatusKeepsServerMessage() {
        // With "/missing" added to the base URL, the call reaches a route the stub answers with
        // 404 and "Not found.", and that message is kept as userMessage.
        val error = failure(StayApi(ApiClient("$url/missing"))) { property() }
        assertEquals(ApiError.Server(404, "Not found."), error)
        assertEquals("Not found.", error.userMessage)
    }

    @Test
    fun noServerIsNetworkError() {
        // Port 1 on loopback is expected to refuse the connection, which maps to ApiError.Network
        // rather than a status error.
        assertEquals(ApiError.Network, failure(StayApi(ApiClient("http://127.0.0.1:1"))) { property() })
    }

    @Test
    fun parsesAccentOrFallsBack() {
        assertEquals(Color(0xFF1F6F8B), parseHexColor("#1F6F8B", Color.Red))
        assertEquals(Color.Red, parseHexColor("teal", Color.Red))
    }

    /**
     * Reuses AppTest's wait, so no test here runs before the stub accepts connections or the wait
     * gives up.
     */
    companion object {
        @JvmStatic
        @BeforeClass
        fun awaitStub() = AppTest.awaitStub()
    }
}
