package se.ralrario.datascope

import com.sun.jna.ptr.PointerByReference
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.withContext

/**
 * Sets the given connection as the current read scope state and runs the
 * scope block with it.
 */
internal class SqliteDatabaseImplEnterReadScopeResultClosure<T>(
    private val newState: AtomicReference<ScopeState?>,
    private val receiver: SqliteDatabaseImpl,
    private val newScopeBlock: suspend (ScopeState) -> T
) : suspend (PointerByReference) -> T {
    override suspend fun invoke(connRef: PointerByReference): T {
        // The state is stored first so the context element and the block see the same ScopeState
        // instance.
        newState.set(ScopeState(connRef, ScopeType.READ))
        val context = receiver.scopeState.asContextElement(newState.get())
        // The context element sets scopeState for the block and restores the previous value when
        // it returns or throws.
        return withContext(context) {
            newScopeBlock(newState.get()!!)
        }
    }
}
