/*
 * SqliteException holding the result code, message and the SQL text involved.
 */
package se.ralrario.datascope

public class PrepareFailedException(val resCode: Int, msg: String, val sql: String) :
    SqliteException(msg)
