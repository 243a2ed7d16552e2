/*
 * Closes the pooled connections of a SqliteDatabaseImpl when invoked, draining the read, write and
 * lock pools in turn.
 */
package se.ralrario.datascope

import kotlinx.coroutines.CoroutineScope

/**
 * Closes all pooled connections
 */
internal class SqliteDatabaseImplDisposeClosure(
    private val impl: SqliteDatabaseImpl
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Each pool's clear hands back the connections it held, so emptying a pool and closing its
        // connections happen together.
        impl.readConnPool.clear().forEach { connRef ->
            impl.closeConnection(connRef, false)
        }
        impl.writeConnPool.clear().forEach { connRef ->
            impl.closeConnection(connRef, false)
        }
        impl.lockConnPool.clear().forEach { connRef ->
            impl.closeConnection(connRef, false)
        }
    }
}
