/*
 * SqliteException whose message embeds the rejected value through its string form.
 */
package se.ralrario.datascope

public class InvalidParamTypeException(val invalidParam: Any?) :
    SqliteException("invalid param: $invalidParam")
