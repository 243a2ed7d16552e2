/*
 * Holds one scope's key-to-CacheEntry map, volatile so other threads see replacements.
 */
package se.ralrario.datascope.keyvalue

internal data class CacheScopeState(@Volatile var data: Map<String, CacheEntry>)
