/*
 * SqliteException subclass that stores an integer result code with its message.
 */
package se.ralrario.datascope

public class CannotCommitTransactionException(val resCode: Int, msg: String) : SqliteException(msg)
