/*
 * Wraps single JDK calls and constructors in static methods, each returning the wrapped result
 * unchanged, with no state shared between them.
 */
package kotlin.streams.jdk8

import java.io.IOException
import java.io.UncheckedIOException
import java.util.StringJoiner
import java.util.concurrent.CompletableFuture
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.StampedLock

/**
 * Outlined calls to JDK APIs.
 */
object ExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun lookup(cache: ClassValue<*>, type: Class<*>?): Any? {
        return cache.get(type)
    }

    @JvmStatic
    fun newFuture(): CompletableFuture<*> {
        return CompletableFuture<Any?>()
    }

    @JvmStatic
    fun newStampedLock(): StampedLock {
        return StampedLock()
    }

    @JvmStatic
    fun asReadLock(lock: StampedLock): Lock {
        return lock.asReadLock()
    }

    @JvmStatic
    fun asWriteLock(lock: StampedLock): Lock {
        return lock.asWriteLock()
    }

    @JvmStatic
    fun newStringJoiner(
        delimiter: CharSequence?,
        prefix: CharSequence?,
        suffix: CharSequence?
    ): StringJoiner {
        return StringJoiner(delimiter, prefix, suffix)
    }

    @JvmStatic
    fun newUncheckedIOException(exception: IOException?): UncheckedIOException {
        return UncheckedIOException(exception)
    }

    @JvmStatic
    fun noOp() {}
}
