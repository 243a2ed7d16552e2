/*
 * SqliteException naming the missing parameter in both its field and message.
 */
package se.ralrario.datascope

public class ParamNameNotFoundException(val paramName: String) :
    SqliteException("param name not found: $paramName")
