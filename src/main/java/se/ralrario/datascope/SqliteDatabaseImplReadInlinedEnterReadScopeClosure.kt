/*
 * Wraps a caller's block in a read transaction: the transaction's connection becomes a READ
 * ScopeState, which is stored in newState and installed as the scopeState context element before
 * the block runs.
 */
package se.ralrario.datascope

import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.withContext

/**
 * Opens a read transaction, binds the read scope state to the coroutine context
 * and runs [block] back in [outsideContext].
 */
internal class SqliteDatabaseImplReadInlinedEnterReadScopeClosure<R>(
    private val self: SqliteDatabaseImpl,
    private val newState: AtomicReference<ScopeState?>,
    private val outsideContext: CoroutineContext,
    private val block: suspend (ScopeState) -> R
) : suspend (CoroutineScope) -> R {

    override suspend fun invoke(scope: CoroutineScope): R {
        return self.runInReadTransaction { connRef ->
            newState.set(ScopeState(connRef, ScopeType.READ))
            withContext(self.scopeState.asContextElement(newState.get())) {
                // The non-null assertion holds because newState was set just before this
                // withContext call.
                val state = newState.get()!!
                // The block receives the state directly, so it keeps the read connection even
                // after switching to outsideContext.
                withContext(outsideContext) { block(state) }
            }
        }
    }
}
