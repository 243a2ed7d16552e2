/*
 * Enumerates the two access kinds a scope can have: read and write.
 */
package se.ralrario.datascope

enum class ScopeType {
    READ,
    WRITE
}
