/*
 * Public entry point that runs suspend blocks inside read or write scopes, exposes the current
 * scope, and supports suspendable disposal.
 */
package se.ralrario.datascope

public interface DataScope {
    public suspend fun <T> read(block: suspend ActiveScope.() -> T): T
    public suspend fun <T> write(block: suspend ActiveScope.() -> T): T

    public fun getCurrent(): ActiveScope?

    public suspend fun dispose()
}
