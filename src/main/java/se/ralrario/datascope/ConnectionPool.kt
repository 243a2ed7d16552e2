/*
 * Internal contract for pooling JNA pointer handles: acquire may return null, release reports
 * acceptance as a Boolean, and clear hands back a list.
 */
package se.ralrario.datascope

import com.sun.jna.ptr.PointerByReference

internal interface ConnectionPool {
    fun getCurrentPoolSize(): Int
    fun acquire(): PointerByReference?
    fun release(connRef: PointerByReference): Boolean
    fun clear(): List<PointerByReference>
}
