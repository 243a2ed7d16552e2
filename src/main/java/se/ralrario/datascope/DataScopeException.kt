/*
 * Sealed base exception, so its direct subclasses must live in this package and module.
 */
package se.ralrario.datascope

public sealed class DataScopeException(msg: String) : Exception(msg)
