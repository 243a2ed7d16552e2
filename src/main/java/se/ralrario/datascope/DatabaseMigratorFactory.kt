/*
 * Creates a DatabaseMigrator by wrapping the given SqliteDatabase in SqliteDatabaseMigrator.
 */
@file:JvmName("DatabaseMigratorKt")

package se.ralrario.datascope

public fun createDataScopeDatabaseMigrator(db: SqliteDatabase): DatabaseMigrator =
    SqliteDatabaseMigrator(db)
