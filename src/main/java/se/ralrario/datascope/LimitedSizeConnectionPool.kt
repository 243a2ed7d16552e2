/*
 * Bounded FIFO pool of connection handles backed by a LinkedList: acquire takes from the head,
 * release appends to the tail while room remains, and clear empties the pool and returns what it
 * held.
 */
package se.ralrario.datascope

import com.sun.jna.ptr.PointerByReference
import java.util.LinkedList

internal class LimitedSizeConnectionPool(private val maxPoolSize: Int) : ConnectionPool {
    private val pool = LinkedList<PointerByReference>()

    init {
        // Zero is allowed and makes every release return false, so nothing is ever pooled.
        require(maxPoolSize >= 0) {
            "Connection pool size must be greater than, or equal to, zero."
        }

        require(maxPoolSize < 1000) {
            "Connection pool size must be less than 1000."
        }
    }

    override fun getCurrentPoolSize(): Int = pool.size

    /**
     * poll returns null on an empty pool rather than throwing.
     */
    override fun acquire(): PointerByReference? = pool.poll()

    override fun release(connRef: PointerByReference): Boolean {
        // Reject releases of new connections if the pool is full.
        if (pool.size >= maxPoolSize) {
            // This check runs before the duplicate check, so with maxPoolSize 2 and two handles
            // pooled, even re-releasing one of them returns false.
            return false
        }

        // Do not re-add an already pooled connection.
        if (connRef !in pool) {
            pool.offer(connRef)
        }

        return true
    }

    override fun clear(): List<PointerByReference> {
        // The snapshot is taken before clearing so the caller receives the removed handles.
        val connRefs = pool.toList()
        pool.clear()

        return connRefs
    }
}
