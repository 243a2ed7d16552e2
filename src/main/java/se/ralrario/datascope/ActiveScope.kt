/*
 * Contract for an open scope: its scope type, elements stored and looked up by class, and
 * suspendable hooks to run after commit.
 */
package se.ralrario.datascope

import kotlin.reflect.KClass

interface ActiveScope {
    val scopeType: ScopeType

    fun setElement(element: Any)

    fun <T : Any> getElement(klass: KClass<T>): T?
    fun addPostCommitHook(hook: suspend () -> Unit)
}
