package se.ralrario.datascope

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.newSingleThreadContext

private const val WRITE_OPEN_FLAGS = 0x00048006
private const val READ_OPEN_FLAGS = 0x00048001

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
