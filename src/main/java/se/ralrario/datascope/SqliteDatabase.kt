package se.ralrario.datascope

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.newSingleThreadContext

interface SqliteDatabase : DataScope {

    suspend fun migrate(schema: DatabaseSchema, migrations: List<suspend () -> Unit>)

    suspend fun execRead(sql: String, params: Iterable<Pair<String, Any?>> = emptyList()): List<Map<String, Any?>>

    suspend fun execWrite(sql: String, params: Iterable<Pair<String, Any?>> = emptyList()): Int

    /**
     * Execute a batch write operation with multiple sets of parameters.
     *
     * @param sql SQL statement to execute (INSERT, UPDATE, etc.)
     * @param paramNames Names of parameters in the SQL statement
     * @param paramValues Sequence of value collections, each must match paramNames in size and order
     * @return Total number of rows affected across all operations
     */
    suspend fun execBatchWrite(sql: String, paramNames: Iterable<String>, paramValues: Sequence<Collection<Any?>>): Int
}

/**
 * READWRITE | CREATE | NOMUTEX | PRIVATECACHE: 0x2 | 0x4 | 0x8000 | 0x40000 = 0x48006.
 */
internal const val WRITE_OPEN_FLAGS = 0x00048006
/**
 * READONLY | NOMUTEX | PRIVATECACHE: 0x1 | 0x8000 | 0x40000 = 0x48001.
 */
internal const val READ_OPEN_FLAGS = 0x00048001

/**
 * Each SQL string becomes one migration that runs it through execWrite, in list order.
 */
suspend fun SqliteDatabase.migrate(schema: DatabaseSchema, sql: List<String>) {
    migrate(schema, sql.map { { execWrite(it) } })
}


fun createSqliteDatabase(
    dbPath: String,
    maxReadPoolSize: Int = 2,
    dbDispatcher: CoroutineDispatcher = newSingleThreadContext("db")
): SqliteDatabase {
    return SqliteDatabaseImpl(dbPath, defaultSqliteLib, maxReadPoolSize, dbDispatcher)
}
