/*
 * An SqliteException whose message reports the integer type code it was given.
 */
package se.ralrario.datascope

class UnexpectedTypeException(val type: Int) : SqliteException("unexpected type: $type")
