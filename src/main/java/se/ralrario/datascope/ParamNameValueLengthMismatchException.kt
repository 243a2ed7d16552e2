/*
 * SqliteException recording row index and both lengths, e.g. "param name length (3) != value
 * length (2) at row index 0".
 */
package se.ralrario.datascope

public class ParamNameValueLengthMismatchException(
    val rowIdx: Int,
    val nameLength: Int,
    val valueLength: Int,
) : SqliteException("param name length ($nameLength) != value length ($valueLength) at row index $rowIdx")
