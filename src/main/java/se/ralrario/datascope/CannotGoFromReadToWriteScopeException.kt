/*
 * DataScopeException with a fixed message and no constructor arguments.
 */
package se.ralrario.datascope

public class CannotGoFromReadToWriteScopeException :
    DataScopeException("cannot go from read to write scope")
