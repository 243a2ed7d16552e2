/*
 * SqliteException subclass keeping an integer result code next to its message.
 */
package se.ralrario.datascope

public class CannotEnableForeignKeysException(val resCode: Int, msg: String) :
    SqliteException(msg)
