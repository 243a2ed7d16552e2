package se.ralrario.datascope

import kotlinx.coroutines.CoroutineScope

/**
 * Runs the migrations from index [version] up to the end of [migrations], in order.
 */
internal class SqliteDatabaseImplMigrateClosure(
    private val version: Int,
    private val migrations: List<suspend () -> Unit>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Empty when version >= migrations.size; version 1 with two migrations runs only index 1.
        for (i in version until migrations.size) {
            migrations[i]()
        }
    }
}
