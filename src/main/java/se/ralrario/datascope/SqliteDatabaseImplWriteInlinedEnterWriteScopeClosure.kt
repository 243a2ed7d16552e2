package se.ralrario.datascope

import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.withContext

// Takes the write lock, opens a write transaction, publishes the write scope state
// and runs the block back in the caller's context.
internal class SqliteDatabaseImplWriteInlinedEnterWriteScopeClosure(
    private val receiver: SqliteDatabaseImpl,
    private val newState: AtomicReference<ScopeState?>,
    private val outsideContext: CoroutineContext,
    private val block: suspend ScopeState.() -> Any?,
) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? {
        receiver.acquireDatabaseWriteLock()

        return receiver.runInWriteTransaction {
            newState.set(ScopeState(it, ScopeType.WRITE))
            // The thread-local scopeState holds the new write state for as long as this coroutine
            // runs, whichever thread resumes it.
            withContext(receiver.scopeState.asContextElement(newState.get())) {
                val state = newState.get()!!
                // The caller's context elements override the current ones, so the block runs under
                // the caller's context inside the transaction.
                withContext(outsideContext) {
                    state.block()
                }
            }
        }
    }
}
