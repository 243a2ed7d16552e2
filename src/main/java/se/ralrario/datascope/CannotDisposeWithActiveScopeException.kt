/*
 * DataScopeException with a fixed message and no constructor arguments.
 */
package se.ralrario.datascope

public class CannotDisposeWithActiveScopeException :
    DataScopeException("no active scope allowed when disposing")
