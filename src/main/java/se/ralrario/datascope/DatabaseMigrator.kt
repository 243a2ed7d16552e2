/*
 * Single suspend hook for running a migration, with the work left to implementations.
 */
package se.ralrario.datascope

public interface DatabaseMigrator {
    public suspend fun migrate()
}
