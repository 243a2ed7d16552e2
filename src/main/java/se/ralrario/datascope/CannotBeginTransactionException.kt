/*
 * SqliteException subclass holding an integer result code beside its message.
 */
package se.ralrario.datascope

public class CannotBeginTransactionException(val resCode: Int, msg: String) : SqliteException(msg)
