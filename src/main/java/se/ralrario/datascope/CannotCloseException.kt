/*
 * SqliteException carrying an integer result code together with the message text.
 */
package se.ralrario.datascope

public class CannotCloseException(val resCode: Int, msg: String) : SqliteException(msg)
