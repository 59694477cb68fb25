// Stand-in for the aggregate server.
package stubs

import kotlinx.coroutines.flow.asFlow
import tech.ralnenex.aggregate.proto.TransferServiceGrpcKt.TransferServiceCoroutineImplBase
import tech.ralnenex.aggregate.proto.TransferServiceOuterClass.StreamRequest
import tech.ralnenex.aggregate.proto.TransferServiceOuterClass.StreamResponse

/**
 * Streams the fixed response list in list order, keeping only the entries that the request's
 * filter lets through.
 */
class TransferServer(private val transfers: List<StreamResponse>) : TransferServiceCoroutineImplBase() {
    /**
     * A filtered request needs both a height at or above its own and a listed denom. Any other
     * request is filtered by the height in allDenomRequest alone.
     */
    override fun transferDataStream(request: StreamRequest) = if (request.hasFilteredDenomRequest()) {
        val filter = request.filteredDenomRequest
        // If the denom list is empty, this branch yields no responses.
        transfers.filter { it.blockHeight >= filter.blockHeight && it.denom in filter.denomList }
    } else {
        transfers.filter { it.blockHeight >= request.allDenomRequest.blockHeight }
    }.asFlow()
}
