/*
 * Exercises BridgeApiClient's HTTP calls against a MockWebServer: pairing-code request, pair
 * status, queue fetch, book download and ack. Each test enqueues all its responses up front and
 * then calls the client once per response. MockWebServer answers in enqueue order, so the order of
 * calls decides which body each call gets. takeRequest checks the method, path, headers and body
 * that the client sent. The server is shut down after every test.
 */
package co.belsavo.dapim.bridge

import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BridgeApiClientTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val server = MockWebServer()
    private val url get() = server.url("/").toString()

    @After
    fun tearDown() = server.shutdown()

    /**
     * The status code defaults to 200, so only failure cases pass one.
     */
    private fun answer(body: String, code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun pairCodeTakesPairCodeOverCodeAndRefusesBlankOrFailure() {
        // There are four responses for the four calls below: pair_code wins over code, code is the
        // fallback, a blank value gives null, and a 500 gives null.
        answer("""{"pair_code": "P1", "code": "C1"}""")
        answer("""{"code": "C2"}""")
        answer("""{"pair_code": " "}""")
        answer("{}", 500)
        assertEquals("P1", BridgeApiClient.requestPairCode(url, "Onyx Boox", "Model X"))
        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertEquals("/api/bridge/pair_code", request.path)
        // The request body is compact JSON with device_name and device_model in that order.
        assertEquals("""{"device_name":"Onyx Boox","device_model":"Model X"}""", request.body.readUtf8())
        assertEquals("C2", BridgeApiClient.requestPairCode(url, "a", "b"))
        assertNull(BridgeApiClient.requestPairCode(url, "a", "b"))
        assertNull(BridgeApiClient.requestPairCode(url, "a", "b"))
    }

    @Test
    fun pairStatusReadsClaimedOrPairedAndEitherToken() {
        // The responses in order: unclaimed gives only claimed=false. Claimed fills token, device
        // id and name. status "paired" counts as claimed, with api_token read as the token. A 404
        // gives null.
        answer("""{"claimed": false}""")
        answer("""{"claimed": true, "token": "T1", "device_id": "D1", "device_name": "Reader"}""")
        answer("""{"status": "paired", "api_token": "T2"}""")
        answer("{}", 404)
        assertEquals(PairStatusResponse(claimed = false), BridgeApiClient.checkPairStatus(url, "AB12"))
        // The code travels as a query parameter on a GET-style path.
        assertEquals("/api/bridge/pair_status?code=AB12", server.takeRequest().path)
        assertEquals(PairStatusResponse(true, "T1", "D1", "Reader"), BridgeApiClient.checkPairStatus(url, "AB12"))
        val paired = BridgeApiClient.checkPairStatus(url, "AB12")!!
        assertTrue(paired.claimed)
        assertEquals("T2", paired.token)
        assertNull(BridgeApiClient.checkPairStatus(url, "AB12"))
    }

    @Test
    fun queueReadsArrayOrItemsAndStopsAtAnEntryWithoutBookId() {
        // size_bytes of 3,000,000,000 exceeds Int's maximum of 2,147,483,647, so the size must be
        // parsed as a Long.
        answer("""[{"id": 5, "book_id": 7, "title": "A", "author": "B", "format": "pdf", "size_bytes": 3000000000}]""")
        // Wrapped in "items", queue_id stands in for id. A missing author becomes "לא ידוע", a
        // missing format becomes "epub" and a missing size becomes 0. Parsing stops at the entry
        // without book_id, so book 9 after it is dropped too.
        answer("""{"items": [{"queue_id": 6, "book_id": 8, "title": "C"}, {"title": "no id"}, {"book_id": 9, "title": "D"}]}""")
        // An error status gives an empty list rather than null.
        answer("[]", 401)
        assertEquals(listOf(QueueBookItem(5, 7, "A", "B", "pdf", 3000000000L)), BridgeApiClient.fetchQueue(url, "TOK"))
        val request = server.takeRequest()
        assertEquals("/api/bridge/queue", request.path)
        assertEquals("Bearer TOK", request.getHeader("Authorization"))
        assertEquals(listOf(QueueBookItem(6, 8, "C", "לא ידוע", "epub", 0L)), BridgeApiClient.fetchQueue(url, "TOK"))
        assertEquals(emptyList<QueueBookItem>(), BridgeApiClient.fetchQueue(url, "TOK"))
    }

    @Test
    fun downloadSwapsThePartFileInAndKeepsTheOldFileOnFailure() {
        val book = File(tmp.root, "A - B.epub")
        answer("BOOK")
        assertTrue(BridgeApiClient.downloadBook(url, "TOK", 7, book))
        assertEquals("/api/bridge/download/7", server.takeRequest().path)
        assertEquals("BOOK", book.readText())
        // A 404 returns false and leaves the earlier file's contents in place.
        answer("gone", 404)
        assertFalse(BridgeApiClient.downloadBook(url, "TOK", 7, book))
        // An empty 200 body also counts as failure. No ".part" file is left behind in either
        // failed case.
        answer("")
        assertFalse(BridgeApiClient.downloadBook(url, "TOK", 7, File(tmp.root, "empty.epub")))
        assertEquals("BOOK", book.readText())
        assertFalse(tmp.root.list()!!.any { it.endsWith(".part") })
    }

    @Test
    fun ackSendsStatusAndDetailsAndSucceedsOnlyOn2xx() {
        // The first ack gets 2xx, the second a 500.
        answer("")
        answer("", 500)
        assertTrue(BridgeApiClient.sendAck(url, "TOK", 7, "failed", "why"))
        val request = server.takeRequest()
        assertEquals("/api/bridge/ack/7", request.path)
        assertEquals("Bearer TOK", request.getHeader("Authorization"))
        assertEquals("""{"status":"failed","details":"why"}""", request.body.readUtf8())
        // Called without status or details, it still fails on the 500.
        assertFalse(BridgeApiClient.sendAck(url, "TOK", 7))
    }
}
