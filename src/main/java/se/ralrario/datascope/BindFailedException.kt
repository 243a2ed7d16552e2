/*
 * SqliteException recording the result code, bind index and bound value involved, plus message.
 */
package se.ralrario.datascope

public class BindFailedException(val resCode: Int, val bindIdx: Int, val value: Any?, msg: String) :
    SqliteException(msg)
