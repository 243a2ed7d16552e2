/*
 * Sets up the "datascope" schema by passing the database one migration that creates a key-value
 * table.
 */
package se.ralrario.datascope

class SqliteDatabaseMigrator(private val db: SqliteDatabase) : DatabaseMigrator {

    override suspend fun migrate() {
        // The untyped value column accepts any SQLite type, and each key is unique within its
        // schema.
        db.migrate(DatabaseSchema("datascope"), listOf(
            """
                CREATE TABLE datascope_key_value (
                    schema TEXT NOT NULL, 
                    key TEXT NOT NULL,
                    value,
                    PRIMARY KEY (schema, key)
                )
            """
        ))
    }

}
