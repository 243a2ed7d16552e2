package se.ralrario.datascope

import com.sun.jna.Native
import com.sun.jna.Platform

/** SQLite C API result and constant codes. */
const val SQLITE_OK = 0
const val SQLITE_ERROR = 1
const val SQLITE_BUSY = 5
const val SQLITE_LOCKED = 6
const val SQLITE_CONSTRAINT = 19
const val SQLITE_ROW = 100
const val SQLITE_DONE = 101

const val SQLITE_OPEN_READONLY = 0x00000001
const val SQLITE_OPEN_READWRITE = 0x00000002
const val SQLITE_OPEN_CREATE = 0x00000004
const val SQLITE_OPEN_NOMUTEX = 0x00008000
const val SQLITE_OPEN_FULLMUTEX = 0x00010000
const val SQLITE_OPEN_SHAREDCACHE = 0x00020000
const val SQLITE_OPEN_PRIVATECACHE = 0x00040000

const val SQLITE_INTEGER = 1
const val SQLITE_FLOAT = 2
const val SQLITE_TEXT = 3
const val SQLITE_BLOB = 4
const val SQLITE_NULL = 5

/** Special destructor values for the sqlite3_bind_* functions. */
const val SQLITE_STATIC = 0
const val SQLITE_TRANSIENT = -1

/** Lazily-loaded SQLite3 native library. */
val defaultSqliteLib: Sqlite3Lib by lazy {
    // Use UTF-8 for string marshalling regardless of the JVM default charset.
    System.setProperty("jna.encoding", "UTF-8")
    val libName = if (Platform.isAndroid()) "sqliteX" else "sqlite3"
    Native.load(libName, Sqlite3Lib::class.java)
}
