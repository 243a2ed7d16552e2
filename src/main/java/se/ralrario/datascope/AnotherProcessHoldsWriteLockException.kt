/*
 * SqliteException subclass that keeps an integer result code alongside its message.
 */
package se.ralrario.datascope

public class AnotherProcessHoldsWriteLockException(val resCode: Int, msg: String) :
    SqliteException(msg)
