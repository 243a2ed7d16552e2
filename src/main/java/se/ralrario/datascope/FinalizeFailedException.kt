package se.ralrario.datascope

/**
 * SqliteException subclass that stores an integer result code with its message.
 */
public class FinalizeFailedException(val resCode: Int, msg: String) : SqliteException(msg)
