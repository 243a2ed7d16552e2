/*
 * Wraps a SQLite-backed repo in the caching decorator, passing the database as its DataScope too.
 */
@file:JvmName("KeyValueRepoKt")

package se.ralrario.datascope.keyvalue

import se.ralrario.datascope.SqliteDatabase

fun createKeyValueRepo(schema: String, db: SqliteDatabase): KeyValueRepo =
        KeyValueRepoCacheDecorator(SqliteKeyValueRepo(db, schema), db)
