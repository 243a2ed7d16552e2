package se.ralrario.datascope

interface SqliteDatabase : DataScope {

    suspend fun migrate_5iVhDH0(schema: String, migrations: List<suspend () -> Unit>)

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
