/*
 * Runs schema migrations with the database write lock held: inside a write transaction, the
 * connection becomes a WRITE ScopeState, which is stored in newState and installed as the
 * scopeState context element before migrate runs.
 */
package se.ralrario.datascope

import com.sun.jna.ptr.PointerByReference
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.withContext

/**
 * Acquires the database write lock and runs the migrations inside a write
 * transaction, with the write connection set as the current scope state.
 */
internal class SqliteDatabaseImplMigrateInlinedEnterWriteScopeClosure(
    private val receiver: SqliteDatabaseImpl,
    private val newState: AtomicReference<ScopeState?>,
    private val impl: SqliteDatabaseImpl,
    private val schema: DatabaseSchema,
    private val migrations: List<suspend () -> Unit>,
    private val outsideContext: CoroutineContext
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        receiver.acquireDatabaseWriteLock()
        receiver.runInWriteTransaction { connRef: PointerByReference ->
            newState.set(ScopeState(connRef, ScopeType.WRITE))
            // Binds the scopeState thread-local to this state, so code running inside withContext
            // sees the write connection as current.
            val context = receiver.scopeState.asContextElement(newState.get())
            withContext(context) {
                // migrate reads the connection back from newState and also receives the schema,
                // the migrations and outsideContext.
                impl.migrate(newState.get()!!.connRef, schema, migrations, outsideContext)
            }
        }
    }
}
