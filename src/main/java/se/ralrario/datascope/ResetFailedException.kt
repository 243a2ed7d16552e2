/*
 * SqliteException subclass carrying an integer result code with its message.
 */
package se.ralrario.datascope

public class ResetFailedException(val resCode: Int, msg: String) : SqliteException(msg)
