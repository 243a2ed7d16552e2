/*
 * SqliteException with a fixed message that keeps the nullable actualMode string for inspection.
 */
package se.ralrario.datascope

public class CannotEnableWalModeException(val actualMode: String?) :
    SqliteException("cannot enable wal mode")
