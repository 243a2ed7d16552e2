/*
 * SqliteException subclass that holds an integer result code and message.
 */
package se.ralrario.datascope

public class CannotOpenException(val resCode: Int, msg: String) : SqliteException(msg)
