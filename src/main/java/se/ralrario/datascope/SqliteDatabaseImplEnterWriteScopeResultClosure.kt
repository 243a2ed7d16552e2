/*
 * Wraps a scope block so that, given a connection, it records a WRITE scope state for it and runs
 * the block with that state bound to the database's scopeState thread-local.
 */
package se.ralrario.datascope

import com.sun.jna.ptr.PointerByReference
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.withContext
import kotlinx.coroutines.asContextElement

/**
 * Runs [newScopeBlock] in a write scope bound to the given connection.
 */
internal class SqliteDatabaseImplEnterWriteScopeResultClosure(
    private val newState: AtomicReference<ScopeState?>,
    private val database: SqliteDatabaseImpl,
    private val newScopeBlock: suspend (ScopeState) -> Any?
) : suspend (PointerByReference) -> Any? {

    override suspend fun invoke(connRef: PointerByReference): Any? {
        // Stored before withContext so the block closure, which holds the same newState reference,
        // can read the state.
        newState.set(ScopeState(connRef = connRef, scopeType = ScopeType.WRITE))
        return withContext(
            database.scopeState.asContextElement(value = newState.get()),
            SqliteDatabaseImplEnterWriteScopeNewScopeBlockClosure(newScopeBlock, newState)
        )
    }
}
