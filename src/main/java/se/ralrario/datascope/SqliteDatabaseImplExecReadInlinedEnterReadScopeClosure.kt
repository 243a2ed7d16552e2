/*
 * Runs a parameterised query inside a read transaction and returns execQuery's list of maps. The
 * transaction's connection is recorded as a READ scope in the shared AtomicReference and bound to
 * the scopeState thread-local while the query runs.
 */
package se.ralrario.datascope

import com.sun.jna.ptr.PointerByReference
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.asContextElement

/**
 * Runs the query in a read scope inside a read transaction.
 */
internal class SqliteDatabaseImplExecReadInlinedEnterReadScopeClosure(
    private val scopeOwner: SqliteDatabaseImpl,
    private val newState: AtomicReference<ScopeState?>,
    private val database: SqliteDatabaseImpl,
    private val sql: String,
    private val params: Iterable<Pair<String, Any?>>
) : suspend (CoroutineScope) -> List<Map<String, Any?>> {

    override suspend fun invoke(scope: CoroutineScope): List<Map<String, Any?>> {
        return scopeOwner.runInReadTransaction { connRef: PointerByReference ->
            newState.set(ScopeState(connRef = connRef, scopeType = ScopeType.READ))
            // Unlike the batch write path, no write lock is taken here. While this block runs,
            // code on this coroutine sees the READ state through scopeState.
            withContext(scopeOwner.scopeState.asContextElement(value = newState.get())) {
                val state: ScopeState = newState.get()!!
                database.execQuery(
                    connRef = state.connRef,
                    sql = sql,
                    params = params
                )
            }
        }
    }
}
