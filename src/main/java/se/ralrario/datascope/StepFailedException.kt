/*
 * An SqliteException that also carries an integer result code beside its message.
 */
package se.ralrario.datascope

class StepFailedException(val resCode: Int, msg: String) : SqliteException(msg)
