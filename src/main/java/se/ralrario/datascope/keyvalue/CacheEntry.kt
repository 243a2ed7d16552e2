/*
 * Pairs an integer revision with any value, null included; data class equality compares both.
 */
package se.ralrario.datascope.keyvalue

data class CacheEntry(val revision: Int, val value: Any?)
