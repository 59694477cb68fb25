/*
 * Checks AggregateClient against a local gRPC server that holds three responses: heights 1 to 3
 * with denoms atom, osmo, atom. Each test gets a fresh server and client, the helper collects the
 * streamed heights in historical mode, and stop closes both after each test.
 */
package tech.ralnenex.aggregate.client

import io.grpc.ServerBuilder
import io.grpc.StatusException
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.TransferServer
import tech.ralnenex.aggregate.proto.TransferServiceOuterClass.StreamResponse
import tech.ralnenex.aggregate.proto.TransferServiceOuterClass.StreamType

class AggregateClientTest {
    private val transfers = listOf("atom", "osmo", "atom")
        .mapIndexed { i, denom -> StreamResponse.newBuilder().setBlockHeight(i + 1L).setDenom(denom).build() }
    /**
     * Port 0 lets the system pick a free port, which the client reads back from the started
     * server.
     */
    private val server = ServerBuilder.forPort(0).addService(TransferServer(transfers)).build().start()
    private val client = AggregateClient("localhost", server.port)

    @After
    fun stop() {
        client.close()
        server.shutdownNow()
    }

    private fun heights(from: Long, denom: List<String>) = runBlocking {
        client.streamTransferData(from, denom, StreamType.HISTORICAL).toList().map { it.blockHeight }
    }

    @Test
    fun streamsEveryDenomFromHeight() = assertEquals(listOf(2L, 3L), heights(2, emptyList()))

    @Test
    fun streamsListedDenoms() = assertEquals(listOf(3L), heights(2, listOf("atom")))

    @Test(expected = StatusException::class)
    fun closedClientFails() {
        // The test expects the call after close to throw StatusException. Stop then closes the
        // client a second time.
        client.close()
        heights(1, emptyList())
    }
}
