/*
 * Runs a parameterised batch statement on a write connection and returns its Int result. The write
 * lock is requested first. A write transaction then supplies the connection, which is recorded as
 * a WRITE scope and bound to the scopeState thread-local while execNonQueryBatch runs.
 */
package se.ralrario.datascope

import com.sun.jna.ptr.PointerByReference
import java.util.concurrent.atomic.AtomicReference
import kotlin.sequences.Sequence
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.asContextElement

/**
 * Takes the write lock and runs the batch statement in a write scope
 * inside a write transaction.
 */
internal class SqliteDatabaseImplExecBatchWriteInlinedEnterWriteScopeClosure(
    private val scopeOwner: SqliteDatabaseImpl,
    private val newState: AtomicReference<ScopeState?>,
    private val database: SqliteDatabaseImpl,
    private val sql: String,
    private val paramNames: Iterable<String>,
    private val paramValues: Sequence<Collection<Any?>>
) : suspend (CoroutineScope) -> Int {

    override suspend fun invoke(scope: CoroutineScope): Int {
        // Requested before the transaction starts, so no connection is touched until this call
        // returns.
        scopeOwner.acquireDatabaseWriteLock()
        return scopeOwner.runInWriteTransaction { connRef: PointerByReference ->
            newState.set(ScopeState(connRef = connRef, scopeType = ScopeType.WRITE))
            withContext(scopeOwner.scopeState.asContextElement(value = newState.get())) {
                // Reads back the state set just above, which is what the non-null assertion relies
                // on.
                val state: ScopeState = newState.get()!!
                database.execNonQueryBatch(
                    connRef = state.connRef,
                    sql = sql,
                    paramNames = paramNames,
                    paramValues = paramValues
                )
            }
        }
    }
}
