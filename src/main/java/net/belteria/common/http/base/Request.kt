package net.belteria.common.http.base

import kotlinx.serialization.KSerializer

/**
 * A request of the serializer-based client: the end point below the service's base URL, the
 * serializers of its payload (null when it sends none) and of its response, and the tag its log
 * lines carry.
 */
abstract class Request<PayloadType, ResponseType> {

    abstract val endPoint: String

    abstract val payloadSerializer: KSerializer<PayloadType>?

    abstract val responseSerializer: KSerializer<ResponseType>

    abstract val logTag: String

    /**
     * A decoded response; [error] is set when the service answered with an error.
     */
    interface Response {
        val error: ResponseError?
    }
}
