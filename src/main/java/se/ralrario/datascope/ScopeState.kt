/*
 * Holds the state of one scope tied to a native connection handle: one element per runtime class,
 * plus a queue of suspend hooks to run after commit. executePostCommitHooks runs the hooks in the
 * order they were added, and clear drops both elements and hooks.
 */
package se.ralrario.datascope

import com.sun.jna.ptr.PointerByReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.reflect.KClass

class ScopeState(internal val connRef: PointerByReference,
                 override val scopeType: ScopeType
): ActiveScope {
    private val elements: ConcurrentHashMap<KClass<*>, Any> = ConcurrentHashMap()
    private val postCommitHooks: ConcurrentLinkedQueue<suspend () -> Unit> = ConcurrentLinkedQueue()

    override fun setElement(element: Any) {
        // Keyed by the exact runtime class, so a later element of the same class replaces the
        // earlier one, and a lookup by a supertype finds nothing.
        elements[element::class] = element
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : Any> getElement(klass: KClass<T>): T? {
        return elements[klass] as? T
    }

    override fun addPostCommitHook(hook: suspend () -> Unit) {
        postCommitHooks.add(hook)
    }

    internal suspend fun executePostCommitHooks() {
        val iterator = postCommitHooks.iterator()
        while (iterator.hasNext()) {
            iterator.next().invoke()
        }
    }

    internal fun clear() {
        elements.clear()
        postCommitHooks.clear()
    }

    override fun toString(): String {
        return scopeType.toString()
    }
}
