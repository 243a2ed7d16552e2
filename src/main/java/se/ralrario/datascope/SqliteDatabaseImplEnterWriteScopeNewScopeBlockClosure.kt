/*
 * Runs a scope block with the ScopeState that newState holds at the moment of invocation.
 */
package se.ralrario.datascope

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class SqliteDatabaseImplEnterWriteScopeNewScopeBlockClosure<T>(
    private val newScopeBlock: suspend (ScopeState) -> T,
    private val newState: AtomicReference<ScopeState?>
) : suspend (CoroutineScope) -> T {
    override suspend fun invoke(scope: CoroutineScope): T {
        // Fails if newState is still null.
        return newScopeBlock(newState.get()!!)
    }
}
