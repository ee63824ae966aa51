package net.belteria.efa.http

/**
 * What every EFA JSON response carries beside its own data.
 */
interface EFAResponse {
    val error: EFAError?
    val serverInfo: EFAServerInfo?
    val systemMessages: List<EFASystemMessage>
    val version: String
}
