/*
 * Holds the unbuilt channel builder that AggregateClient configures and builds.
 */
package tech.ralnenex.aggregate.client

import io.grpc.ManagedChannelBuilder

data class GRPCConfig(
    val channel: ManagedChannelBuilder<*>,
)
