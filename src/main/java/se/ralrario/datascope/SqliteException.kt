/*
 * Declares a sealed base for SQLite errors, so all subclasses live in this package.
 */
package se.ralrario.datascope

sealed class SqliteException(msg: String) : DataScopeException(msg)
