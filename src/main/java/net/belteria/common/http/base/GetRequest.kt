package net.belteria.common.http.base

/**
 * A request that sends no payload.
 */
abstract class GetRequest<ResponseType> : Request<Nothing, ResponseType>()
