/*
 * Wraps a plaintext gRPC channel and the transfer service's coroutine stub in a closeable client.
 * The constructor builds the channel from host and port. The stream method turns a height,
 * denomination filter and stream type into one request. close shuts the channel, so streams should
 * end first.
 */
package tech.ralnenex.aggregate.client

import io.grpc.ManagedChannel
import io.grpc.ManagedChannelBuilder
import java.io.Closeable
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import tech.ralnenex.aggregate.proto.TransferServiceGrpcKt.TransferServiceCoroutineStub
import tech.ralnenex.aggregate.proto.TransferServiceOuterClass.AllDenomRequest
import tech.ralnenex.aggregate.proto.TransferServiceOuterClass.FilteredDenomRequest
import tech.ralnenex.aggregate.proto.TransferServiceOuterClass.StreamResponse
import tech.ralnenex.aggregate.proto.TransferServiceOuterClass.StreamType
import tech.ralnenex.aggregate.proto.streamRequest

class AggregateClient(host: String, port: Int) : Closeable {
    private val config: GRPCConfig = grpcConfig(host, port)
    /**
     * Plaintext is applied here, so traffic to the host is unencrypted.
     */
    private val channel: ManagedChannel = config.channel.usePlaintext().build()
    private val transferService = TransferServiceCoroutineStub(channel)

    fun streamTransferData(
        blockHeight: Long,
        denom: List<String>,
        type: StreamType
    ): Flow<StreamResponse> {
        // The stub returns a flow whose call starts only when it is collected.
        return transferService.transferDataStream(
            request = streamRequest {
                // An empty denom list requests every denomination
                if (denom.isEmpty()) {
                    this.allDenomRequest = AllDenomRequest.newBuilder().setBlockHeight(blockHeight).build()
                } else {
                    this.filteredDenomRequest = FilteredDenomRequest
                        .newBuilder()
                        .setBlockHeight(blockHeight)
                        .addAllDenom(denom)
                        .build()
                }
                this.streamType = type
            }
        )
    }

    override fun close() {
        // Shutdown lets in-flight calls finish but waits at most ten seconds, and the boolean
        // result is ignored.
        this.channel.shutdown().awaitTermination(10, TimeUnit.SECONDS)
    }
}

fun grpcConfig(host: String, port: Int) = GRPCConfig(ManagedChannelBuilder.forAddress(host, port))
