package net.belteria.common.util.concurrent

/**
 * Makes a value safe to share between threads. On the JVM every object already is, so the value
 * is returned as it is.
 */
fun <T> T.freeze(): T = this
