package se.ralrario.datascope

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.withContext

/**
 * Takes the database write lock, then executes [sql] inside a write transaction
 * with the write scope state bound to the coroutine context.
 */
internal class SqliteDatabaseImplExecWriteInlinedEnterWriteScopeClosure(
    private val self: SqliteDatabaseImpl,
    private val newState: AtomicReference<ScopeState?>,
    private val impl: SqliteDatabaseImpl,
    private val sql: String,
    private val params: Iterable<Pair<String, Any?>>
) : suspend (CoroutineScope) -> Int {

    override suspend fun invoke(scope: CoroutineScope): Int {
        // The lock is taken before the transaction opens, so a write transaction only starts while
        // the lock is held.
        self.acquireDatabaseWriteLock()
        return self.runInWriteTransaction { connRef ->
            newState.set(ScopeState(connRef, ScopeType.WRITE))
            // Binds the new write state into the scopeState thread-local for this block only.
            withContext(self.scopeState.asContextElement(newState.get())) {
                val state = newState.get()!!
                impl.execNonQuery(state.connRef, sql, params)
            }
        }
    }
}
