/*
 * Adds a reified element lookup for ActiveScope and a use helper that disposes a DataScope after
 * its block.
 */
@file:JvmName("DataScopeKt")

package se.ralrario.datascope

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.InvocationKind
import kotlin.contracts.contract

public inline fun <reified T : Any> ActiveScope.getElement(): T? = getElement(T::class)

@OptIn(ExperimentalContracts::class)
public suspend inline fun <T : DataScope, R> T.use(block: (T) -> R): R {
    contract {
        callsInPlace(block, InvocationKind.EXACTLY_ONCE)
    }

    // The finally clause disposes the scope whether block returns or throws, then passes on its
    // result or exception.
    try {
        return block(this)
    } finally {
        dispose()
    }
}
