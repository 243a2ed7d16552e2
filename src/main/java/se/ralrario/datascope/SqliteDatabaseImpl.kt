/*
 * Implements the SqliteDatabase coroutine API over a native SQLite binding, using three bounded
 * connection pools: one for reads, one write connection and one lock connection. Each top-level
 * read or write opens a transaction on dbDispatcher and publishes a ScopeState through a
 * thread-local that follows the coroutine, so nested calls find it and run inline on the same
 * connection and transaction. Writes are serialized by an in-process mutex plus an exclusive
 * transaction on a sibling lock file, then run as IMMEDIATE transactions; reads use DEFERRED ones.
 * Post-commit hooks run only after a successful commit, and the scope state is cleared whether the
 * transaction succeeds or fails. Statement work goes through prepare, bind, step and finalize
 * helpers that turn non-OK result codes into typed exceptions.
 */
package se.ralrario.datascope

import com.sun.jna.Memory
import com.sun.jna.ptr.PointerByReference
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class SqliteDatabaseImpl(
    private val dbPath: String,
    private val lib: Sqlite3Lib,
    maxReadPoolSize: Int,
    private val dbDispatcher: CoroutineDispatcher,
) : SqliteDatabase {
    /**
     * A separate file whose exclusive transaction marks this process as the writer; see
     * acquireDatabaseWriteLock.
     */
    private val dbLockPath = "$dbPath-lock"
    /**
     * Holds the active scope for the current thread; asContextElement copies it onto whichever
     * thread resumes the coroutine, so getCurrent and the enter*Scope checks still see it after
     * suspensions and dispatcher switches.
     */
    internal val scopeState = ThreadLocal<ScopeState?>()
    /**
     * Serializes write scopes within this instance; dispose also takes it, so it waits for a
     * running write scope to finish.
     */
    private val writeLock = Mutex()

    /**
     * When a released connection does not fit back into a pool, enterConnection closes it instead
     * of keeping it.
     */
    internal val readConnPool = LimitedSizeConnectionPool(maxReadPoolSize)
    internal val writeConnPool = LimitedSizeConnectionPool(1)
    /**
     * Keeps the lock connection, and with it its open exclusive transaction, alive between write
     * scopes.
     */
    internal val lockConnPool = LimitedSizeConnectionPool(1)

    override fun getCurrent(): ActiveScope? = scopeState.get()

    /**
     * The caller's context is captured so the user block runs under the caller's dispatcher and
     * elements rather than on dbDispatcher; the scope element added by enterReadScope stays in the
     * merged context. Inside an existing scope the block simply runs inline.
     */
    override suspend fun <T> read(block: suspend ActiveScope.() -> T): T {
        val outsideContext = currentCoroutineContext()
        return enterReadScope(
            newScopeBlock = { withContext(outsideContext) { block(it) } },
            inlineBlock = { block(it) },
        )
    }

    /**
     * Same shape as read, but a call made inside a read scope throws
     * CannotGoFromReadToWriteScopeException before anything runs.
     */
    override suspend fun <T> write(block: suspend ActiveScope.() -> T): T {
        val outsideContext = currentCoroutineContext()
        return enterWriteScope(
            newScopeBlock = { withContext(outsideContext) { block(it) } },
            inlineBlock = { block(it) },
        )
    }

    /**
     * A fresh scope is already on dbDispatcher when newScopeBlock runs; the inline path must
     * switch there itself because the caller may be on any dispatcher. Migrations and the version
     * update share one write transaction, so a failing migration rolls back the others run in that
     * transaction.
     */
    override suspend fun migrate(schema: DatabaseSchema, migrations: List<suspend () -> Unit>) {
        val outsideContext = currentCoroutineContext()
        enterWriteScope(
            newScopeBlock = {
                migrate(it.connRef, schema, migrations, outsideContext)
            },
            inlineBlock = { state ->
                withContext(dbDispatcher) {
                    migrate(state.connRef, schema, migrations, outsideContext)
                }
            },
        )
    }

    /**
     * Inside an active read or write scope the query reuses that scope's connection and
     * transaction; otherwise it opens a read transaction just for this statement.
     */
    override suspend fun execRead(
        sql: String,
        params: Iterable<Pair<String, Any?>>,
    ): List<Map<String, Any?>> =
        enterReadScope(
            newScopeBlock = {
                execQuery(it.connRef, sql, params)
            },
            inlineBlock = { state ->
                withContext(dbDispatcher) {
                    execQuery(state.connRef, sql, params)
                }
            },
        )

    /**
     * Outside a scope the statement commits on its own in a new write transaction; the result is
     * sqlite3_changes for the statement.
     */
    override suspend fun execWrite(
        sql: String,
        params: Iterable<Pair<String, Any?>>,
    ): Int =
        enterWriteScope(
            newScopeBlock = {
                execNonQuery(it.connRef, sql, params)
            },
            inlineBlock = { state ->
                withContext(dbDispatcher) {
                    execNonQuery(state.connRef, sql, params)
                }
            },
        )

    /**
     * All rows share one prepared statement and one transaction; when this call opens its own
     * transaction, a failure on any row rolls back the rows already executed.
     */
    override suspend fun execBatchWrite(
        sql: String,
        paramNames: Iterable<String>,
        paramValues: Sequence<Collection<Any?>>,
    ): Int =
        enterWriteScope(
            newScopeBlock = {
                execNonQueryBatch(it.connRef, sql, paramNames, paramValues)
            },
            inlineBlock = { state ->
                withContext(dbDispatcher) {
                    execNonQueryBatch(state.connRef, sql, paramNames, paramValues)
                }
            },
        )

    override suspend fun dispose() {
        // Disposing from inside a scope would close the connection that scope is still using.
        if (scopeState.get() != null) throw CannotDisposeWithActiveScopeException()
        // NonCancellable lets the closing finish even if the caller is cancelled midway.
        withContext(NonCancellable) {
            writeLock.withLock {
                try {
                    withContext(dbDispatcher) {
                        for (connPool in listOf(readConnPool, writeConnPool, lockConnPool)) {
                            // Drains each pool until acquire returns null; a close failure throws
                            // and stops the remaining closes, but the finally below still closes
                            // the dispatcher.
                            while (true) closeConnection(connPool.acquire() ?: break, throwOnFailure = true)
                        }
                    }
                } finally {
                    // Close the dispatcher if it is backed by an executor
                    (dbDispatcher as? ExecutorCoroutineDispatcher)?.close()
                }
            }
        }
    }

    /**
     * crossinline because newScopeBlock is invoked inside the withContext and transaction lambdas.
     * A read inside any existing scope, a write scope included, runs inline on that scope's
     * connection.
     */
    private suspend inline fun <T> enterReadScope(
        crossinline newScopeBlock: suspend (ScopeState) -> T,
        inlineBlock: suspend (ScopeState) -> T,
    ): T {
        val state = scopeState.get()
        if (state != null) return inlineBlock(state)

        // The state is created inside the dispatcher lambda, so it is passed out through this
        // reference for the post-commit hooks and the clear in finally, which run after the
        // transaction is over.
        val newState = AtomicReference<ScopeState?>()
        try {
            val result = withContext(dbDispatcher) {
                runInReadTransaction { connRef ->
                    val readState = ScopeState(connRef, ScopeType.READ)
                    newState.set(readState)
                    withContext(scopeState.asContextElement(readState)) {
                        newScopeBlock(readState)
                    }
                }
            }
            // Reached only after COMMIT succeeded; if the block or the commit threw, hooks are
            // skipped but clear still runs.
            newState.get()?.executePostCommitHooks()
            return result
        } finally {
            // Null when the failure came before the transaction began, e.g. a connection that
            // could not be opened.
            newState.get()?.clear()
        }
    }

    private suspend inline fun <T> enterWriteScope(
        crossinline newScopeBlock: suspend (ScopeState) -> T,
        inlineBlock: suspend (ScopeState) -> T,
    ): T {
        val state = scopeState.get()
        if (state != null) {
            return when (state.scopeType) {
                ScopeType.READ -> throw CannotGoFromReadToWriteScopeException()
                ScopeType.WRITE -> inlineBlock(state)
            }
        }

        val newState = AtomicReference<ScopeState?>()
        try {
            // The mutex is taken before switching to dbDispatcher, so waiting writers suspend
            // instead of occupying dispatcher threads.
            val result = writeLock.withLock {
                withContext(dbDispatcher) {
                    // The database may be written by other processes as well, so an exclusive
                    // transaction on the lock database is held before writing.
                    acquireDatabaseWriteLock()

                    // IMMEDIATE takes SQLite's write lock at BEGIN, so a conflict surfaces as a
                    // begin failure rather than midway through the block.
                    runInWriteTransaction { connRef ->
                        val writeState = ScopeState(connRef, ScopeType.WRITE)
                        newState.set(writeState)
                        withContext(scopeState.asContextElement(writeState)) {
                            newScopeBlock(writeState)
                        }
                    }
                }
            }
            newState.get()?.executePostCommitHooks()
            return result
        } finally {
            newState.get()?.clear()
        }
    }

    /**
     * After the first success the lock connection sits in lockConnPool with its exclusive
     * transaction still open, so later write scopes return at the size check. Nothing here commits
     * that transaction; it ends when dispose closes the connection.
     */
    internal fun acquireDatabaseWriteLock() {
        if (lockConnPool.getCurrentPoolSize() == 1) return

        val connRef = createConnection(
            // READWRITE | CREATE | NOMUTEX | PRIVATECACHE
            flags = WRITE_OPEN_FLAGS,
            dbPath = dbLockPath,
        )

        try {
            val resCode = lib.sqlite3_exec(connRef.value, "BEGIN EXCLUSIVE TRANSACTION")

            when(resCode) {
                SQLITE_OK -> {}
                // BUSY means another connection, typically in another process, holds the lock
                // file's transaction.
                SQLITE_BUSY -> throw AnotherProcessHoldsWriteLockException(
                    resCode, lib.sqlite3_errmsg(connRef.value))
                else -> throw CannotBeginTransactionException(
                    resCode, lib.sqlite3_errmsg(connRef.value))
            }
        } catch (e: Exception) {
            // Without an open transaction the connection is useless as a lock, so it is closed
            // rather than pooled; close errors are suppressed to keep the original exception.
            closeConnection(connRef, throwOnFailure = false)
            throw e
        }

        if (!lockConnPool.release(connRef))
            // Should never happen, since max pool size is 1
            error("Lock connection pool already full, should never happen!")
    }

    override fun toString() =
        scopeState.get()?.toString() ?: "no scope"

    internal suspend fun migrate(
        connRef: PointerByReference,
        schema: DatabaseSchema,
        migrations: List<suspend () -> Unit>,
        outsideContext: CoroutineContext,
    ) {
        // No row for the schema means it was never migrated, so the version is 0.
        val version = try {
            execQuery(
                connRef, "SELECT version FROM _migrations WHERE schema = @schema",
                listOf("@schema" to schema.value)
            ).singleIntOrNull() ?: 0
        } catch (e: PrepareFailedException) {
            // Only the missing-table error is recovered; any other prepare failure propagates.
            // createMigrationsTable returns the legacy user_version, which becomes the starting
            // version.
            if (e.resCode != SQLITE_ERROR || e.message != "no such table: _migrations") throw e
            createMigrationsTable(connRef, schema)
        }

        // Example: with 5 migrations and stored version 2, the migrations at indices 2, 3 and 4
        // run and the row is then set to 5. A stored version above the list size is left as is.
        if (version >= migrations.size) return

        // Pending migrations run in the caller's context
        withContext(outsideContext) {
            // Migrations typically call read, write or exec*; with the scope element still in the
            // context they run inline on this write transaction.
            for (migration in migrations.drop(version)) migration()
        }

        val params = listOf("@schema" to schema.value, "@version" to migrations.size)
        // Zero means no row exists yet; createMigrationsTable inserts a row only for a positive
        // legacy version, so a nonzero version always has a row to update.
        if (version == 0)
            execNonQuery(connRef, "INSERT INTO _migrations (schema, version) VALUES (@schema, @version)", params)
        else
            execNonQuery(connRef, "UPDATE _migrations SET version = @version WHERE schema = @schema", params)
    }

    /**
     * The CHECK forbids version 0, which is why a zero user_version adds no row.
     */
    private fun createMigrationsTable(connRef: PointerByReference, schema: DatabaseSchema): Int {
        execNonQuery(
            connRef,
            "CREATE TABLE _migrations (schema TEXT PRIMARY KEY NOT NULL, version INTEGER NOT NULL CHECK (version > 0))",
            emptyList()
        )

        val oldVersion = execQuery(connRef, "PRAGMA user_version", emptyList()).singleInt()
        if (oldVersion > 0)
            execNonQuery(connRef, "INSERT INTO _migrations (schema, version) VALUES (@schema, @version)",
                listOf("@schema" to schema.value, "@version" to oldVersion))
        return oldVersion
    }

    /**
     * Reuses a pooled connection or opens and initializes a new one with the given flags; a new
     * connection that fails initialization is closed so it never reaches the pool.
     */
    private suspend fun <T> enterConnection(connPool: ConnectionPool, flags: Int, block: suspend (connRef: PointerByReference) -> T): T {
        var connRef = connPool.acquire()
        if (connRef == null) {
            connRef = createConnection(flags, dbPath)
            try {
                initConnection(connRef)
            } catch (e: Exception) {
                closeConnection(connRef, throwOnFailure = false)
                throw e
            }
        }

        val result = try {
            block(connRef)
        } catch (e: Exception) {
            // On failure the connection still goes back to the pool (runInTransaction has already
            // rolled back) or is closed if the pool is full, without letting a close error hide
            // the original exception.
            if (!connPool.release(connRef)) closeConnection(connRef, throwOnFailure = false)
            throw e
        }

        // A full pool, e.g. more concurrent readers than maxReadPoolSize, means the surplus
        // connection is closed.
        if (!connPool.release(connRef)) closeConnection(connRef, throwOnFailure = true)
        return result
    }

    private fun createConnection(flags: Int, dbPath: String): PointerByReference {
        val connRef = PointerByReference()
        // SQLite may return a handle even on failure, so it is closed after its error message has
        // been read.
        val resCode = lib.sqlite3_open_v2(dbPath, connRef, flags, null)
        if (resCode != SQLITE_OK) {
            val msg = lib.sqlite3_errmsg(connRef.value)
            lib.sqlite3_close_v2(connRef.value)
            connRef.value = null
            throw CannotOpenException(resCode, msg)
        }

        return connRef
    }

    private fun initConnection(connRef: PointerByReference) {
        // Foreign key enforcement is a per-connection setting, so every new connection needs it.
        val resCode = lib.sqlite3_exec(connRef.value, "PRAGMA foreign_keys = 1")
        if (resCode != SQLITE_OK)
            throw CannotEnableForeignKeysException(resCode, lib.sqlite3_errmsg(connRef.value))

        val actualJournalMode = execQuery(connRef, "PRAGMA journal_mode = wal", emptyList()).singleString()
        if (actualJournalMode != "wal") throw CannotEnableWalModeException(actualJournalMode)
    }

    @Suppress("ThrowInsideFinallyBlock")
    internal fun closeConnection(connRef: PointerByReference, throwOnFailure: Boolean) {
        try {
            val resCode = lib.sqlite3_close_v2(connRef.value)
            if (resCode != SQLITE_OK && throwOnFailure)
                throw CannotCloseException(resCode, lib.sqlite3_errmsg(connRef.value))
        } finally {
            // Nulling the handle even when close throws keeps the reference from pointing at a
            // freed connection.
            connRef.value = null
        }
    }

    // READONLY | NOMUTEX | PRIVATECACHE
    internal suspend fun <T> runInReadTransaction(block: suspend (PointerByReference) -> T): T =
        runInTransaction(readConnPool, READ_OPEN_FLAGS, "DEFERRED", block)

    // READWRITE | CREATE | NOMUTEX | PRIVATECACHE
    internal suspend fun <T> runInWriteTransaction(block: suspend (PointerByReference) -> T): T =
        runInTransaction(writeConnPool, WRITE_OPEN_FLAGS, "IMMEDIATE", block)

    /**
     * COMMIT sits inside the try, so a failed commit is rolled back too. The ROLLBACK result is
     * ignored so the original exception is the one that propagates; cancellation exceptions also
     * take this path.
     */
    internal suspend fun <T> runInTransaction(connPool: ConnectionPool, flags: Int, txType: String, block: suspend (PointerByReference) -> T): T =
        enterConnection(connPool, flags) { connRef ->
            val resCode = lib.sqlite3_exec(connRef.value, "BEGIN $txType TRANSACTION")
            if (resCode != SQLITE_OK)
                throw CannotBeginTransactionException(resCode, lib.sqlite3_errmsg(connRef.value))

            try {
                block(connRef).also {
                    val commitCode = lib.sqlite3_exec(connRef.value, "COMMIT TRANSACTION")
                    if (commitCode != SQLITE_OK)
                        throw CannotCommitTransactionException(commitCode, lib.sqlite3_errmsg(connRef.value))
                }
            } catch (e: Exception) {
                lib.sqlite3_exec(connRef.value, "ROLLBACK TRANSACTION")
                throw e
            }
        }

    internal fun execQuery(connRef: PointerByReference, sql: String, params: Iterable<Pair<String, Any?>>): List<Map<String, Any?>> =
        enterStatement(connRef, sql) { stmt ->
            bindParams(stmt, params, connRef)
            stepQueryResult(connRef, stmt)
        }

    internal fun execNonQuery(connRef: PointerByReference, sql: String, params: Iterable<Pair<String, Any?>>): Int =
        enterStatement(connRef, sql) { stmt ->
            bindParams(stmt, params, connRef)
            stepNonQueryResult(connRef, stmt)
        }

    internal fun execNonQueryBatch(
        connRef: PointerByReference,
        sql: String,
        paramNames: Iterable<String>,
        paramValues: Sequence<Collection<Any?>>
    ): Int =
        enterStatement(connRef, sql) { stmt ->
            processNonQueryBatch(connRef, stmt, paramNames, paramValues)
        }

    @Suppress("ThrowInsideFinallyBlock")
    private fun <T> enterStatement(connRef: PointerByReference, sql: String, block: (stmt: PointerByReference) -> T): T {
        val stmt = PointerByReference()
        val resCode = lib.sqlite3_prepare_v3(connRef.value, sql, ppStmt = stmt)
        if (resCode != SQLITE_OK)
            throw PrepareFailedException(resCode, lib.sqlite3_errmsg(connRef.value), sql)

        try {
            return try {
                block(stmt)
            } catch (e: Exception) {
                lib.sqlite3_finalize(stmt.value) // Do not throw, as we would cover this exception
                throw e
            }.also {
                // Finalize runs exactly once: here on success, in the catch on failure. A finalize
                // error on the success path discards the result and throws.
                val finalizeCode = lib.sqlite3_finalize(stmt.value)
                if (finalizeCode != SQLITE_OK)
                    throw FinalizeFailedException(finalizeCode, lib.sqlite3_errmsg(connRef.value))
            }
        } finally {
            // Cleared in every case so the reference never points at a finalized statement.
            stmt.value = null
        }
    }

    private fun stepQueryResult(connRef: PointerByReference, stmt: PointerByReference): List<Map<String, Any?>> {
        val rows = ArrayList<Map<String, Any?>>()

        // toMap keeps the last index for a repeated name, so SELECT 1 AS a, 2 AS a yields one key
        // a with value 2. Map order follows column order.
        val columns = (0 until lib.sqlite3_column_count(stmt.value))
            .map { lib.sqlite3_column_name(stmt.value, it) to it }
            .toMap()

        while (true) {
            val stepResCode = lib.sqlite3_step(stmt.value)
            when (stepResCode) {
                SQLITE_ROW -> {
                    val dbRow = readCurrentRow(columns, stmt)
                    rows.add(dbRow)
                }
                SQLITE_DONE -> break
                else -> throw StepFailedException(stepResCode, lib.sqlite3_errmsg(connRef.value))
            }
        }

        return rows
    }

    private fun stepNonQueryResult(connRef: PointerByReference, stmt: PointerByReference): Int {
        while (true) {
            val stepResCode = lib.sqlite3_step(stmt.value)
            when (stepResCode) {
                // Rows produced by a non-query, e.g. one with a RETURNING clause, are stepped
                // through and discarded.
                SQLITE_ROW -> continue
                SQLITE_DONE -> break
                else -> throw StepFailedException(stepResCode, lib.sqlite3_errmsg(connRef.value))
            }
        }

        // sqlite3_changes counts rows changed by the most recent INSERT, UPDATE or DELETE on this
        // connection; for other statements it still reports the earlier count.
        return lib.sqlite3_changes(connRef.value)
    }

    private fun processNonQueryBatch(
        connRef: PointerByReference,
        stmt: PointerByReference,
        paramNames: Iterable<String>,
        paramValues: Sequence<Collection<Any?>>
    ): Int {
        // Names are resolved once per batch and must match the placeholders exactly, prefix
        // included; position i in each row binds to paramIdxMap[i].
        val paramIdxMap = paramNames.map {
            val idx = lib.sqlite3_bind_parameter_index(stmt.value, it)
            if (idx > 0) idx else throw ParamNameNotFoundException(it)
        }

        var affected = 0
        for ((rowIdx, rowValues) in paramValues.withIndex()) {
            // Each row must supply one value per name; e.g. two names and a row of three values
            // throws with that row's index.
            if (paramIdxMap.size != rowValues.size)
                throw ParamNameValueLengthMismatchException(rowIdx, paramIdxMap.size, rowValues.size)

            for ((cellIdx, cellValue) in rowValues.withIndex()) {
                bindParam(stmt, paramIdxMap[cellIdx], cellValue, connRef)
            }

            affected += stepNonQueryResult(connRef, stmt)

            // Reset returns the statement to its start so the next row can step it; bindings
            // survive the reset, but every slot is rebound anyway.
            val resCode = lib.sqlite3_reset(stmt.value)
            if (resCode != SQLITE_OK) throw ResetFailedException(resCode, lib.sqlite3_errmsg(connRef.value))
        }

        // Sum over rows, e.g. three single-row inserts give 3; an empty sequence gives 0.
        return affected
    }

    /**
     * Zero from sqlite3_bind_parameter_index means the name does not occur in the SQL;
     * placeholders left unbound read as NULL.
     */
    private fun bindParams(stmt: PointerByReference, params: Iterable<Pair<String, Any?>>, connRef: PointerByReference) {
        for ((name, value) in params) {
            val paramBindIdx = lib.sqlite3_bind_parameter_index(stmt.value, name)
            if (paramBindIdx <= 0) throw ParamNameNotFoundException(name)

            bindParam(stmt, paramBindIdx, value, connRef)
        }
    }

    /**
     * Float is widened to double, while Int and Long use their own binders; any other type,
     * Boolean included, throws InvalidParamTypeException.
     */
    private fun bindParam(stmt: PointerByReference, paramBindIdx: Int, value: Any?, connRef: PointerByReference) {
        val resCode = when (value) {
            null -> lib.sqlite3_bind_null(stmt.value, paramBindIdx)
            is String -> lib.sqlite3_bind_text(stmt.value, paramBindIdx, value)
            is Int -> lib.sqlite3_bind_int(stmt.value, paramBindIdx, value)
            is Long -> lib.sqlite3_bind_int64(stmt.value, paramBindIdx, value)
            is Float -> lib.sqlite3_bind_double(stmt.value, paramBindIdx, value.toDouble())
            is Double -> lib.sqlite3_bind_double(stmt.value, paramBindIdx, value)
            is ByteArray -> {
                // Native memory cannot be allocated with size zero, so an empty blob still gets one byte
                val ptr = Memory(maxOf(value.size, 1).toLong())
                // Only value.size bytes are written and bound, so the padding byte of an empty
                // blob is never read.
                ptr.write(0, value, 0, value.size)
                lib.sqlite3_bind_blob(stmt.value, paramBindIdx, ptr, value.size)
            }
            else -> throw InvalidParamTypeException(value)
        }

        if (resCode != SQLITE_OK) throw BindFailedException(resCode, paramBindIdx, value,
            lib.sqlite3_errmsg(connRef.value))
    }

    private fun readCurrentRow(columns: Map<String, Int>, stmt: PointerByReference): Map<String, Any?> {
        fun getBlob(colIdx: Int): ByteArray {
            val ptr = lib.sqlite3_column_blob(stmt.value, colIdx)
            val size = lib.sqlite3_column_bytes(stmt.value, colIdx)
            // A zero-length blob is returned as a null pointer
            if (size == 0) return ByteArray(0)
            return ptr.getByteArray(0, size)
        }

        return columns.map { (key, colIdx) ->
            val type = lib.sqlite3_column_type(stmt.value, colIdx)
            key to when (type) {
                // Integers always come back as Long, even if bound as Int, and floats as Double.
                SQLITE_INTEGER -> lib.sqlite3_column_int64(stmt.value, colIdx)
                SQLITE_FLOAT -> lib.sqlite3_column_double(stmt.value, colIdx)
                // A null text pointer becomes the empty string.
                SQLITE_TEXT -> lib.sqlite3_column_text(stmt.value, colIdx) ?: ""
                SQLITE_BLOB -> getBlob(colIdx)
                SQLITE_NULL -> null
                else -> throw UnexpectedTypeException(type)
            }
        }.toMap()
    }
}
