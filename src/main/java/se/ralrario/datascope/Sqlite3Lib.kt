/*
 * Declares the JNA binding to the SQLite C API, with its result codes, open flags, column-type
 * codes and bind destructor values, plus a lazily loaded library instance. The functions follow
 * the C API's usual order: open a connection, prepare a statement, bind parameters, step and read
 * columns by type, reset or finalize, then close, with each integer return checked against these
 * codes.
 */
package se.ralrario.datascope

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Platform
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

interface Sqlite3Lib: Library {

    fun sqlite3_libversion(): String

    fun sqlite3_open_v2(filename: String, ppDb: PointerByReference, flags: Int, vfs: String?): Int

    fun sqlite3_close_v2(db: Pointer): Int

    fun sqlite3_errmsg(db: Pointer): String

    fun sqlite3_exec(
        db: Pointer, sql: String, callback: Callback? = null, udp: Pointer? = null, errMsg: PointerByReference? = null
    ): Int

    /**
     * An nByte of -1 makes SQLite read sql up to its terminating NUL, and pTail, when given,
     * receives the unparsed text after the first statement.
     */
    fun sqlite3_prepare_v3(
        db: Pointer, sql: String, nByte: Int = -1, prepFlags: Int = 0, ppStmt: PointerByReference, pTail: PointerByReference? = null
    ): Int

    fun sqlite3_finalize(stmt: Pointer): Int

    fun sqlite3_column_count(stmt: Pointer): Int

    fun sqlite3_column_name(stmt: Pointer, colIdx: Int) : String

    fun sqlite3_step(stmt: Pointer): Int

    fun sqlite3_column_type(stmt: Pointer, iCol: Int) : Int

    fun sqlite3_column_text(stmt: Pointer, iCol: Int): String?

    fun sqlite3_column_int(stmt: Pointer, iCol: Int): Int

    fun sqlite3_column_int64(stmt: Pointer, iCol: Int): Long

    /**
     * The returned pointer stays valid only until the next step, reset or finalize on this
     * statement, and its length comes from sqlite3_column_bytes.
     */
    fun sqlite3_column_blob(stmt: Pointer, iCol: Int): Pointer

    fun sqlite3_column_bytes(stmt: Pointer, iCol: Int): Int

    fun sqlite3_column_double(stmt: Pointer, iCol: Int): Double

    fun sqlite3_changes(db: Pointer): Int

    fun sqlite3_bind_null(stmt: Pointer, idx: Int): Int

    fun sqlite3_bind_int(stmt: Pointer, idx: Int, value: Int): Int

    fun sqlite3_bind_int64(stmt: Pointer, idx: Int, value: Long): Int

    fun sqlite3_bind_double(stmt: Pointer, idx: Int, value: Double): Int

    /**
     * The SQLITE_TRANSIENT default makes SQLite copy the value before the call returns, so the
     * JVM-side buffer or string need not outlive the bind.
     */
    fun sqlite3_bind_blob(stmt: Pointer, idx: Int, value: Pointer, size: Int, destrOpt: Int = SQLITE_TRANSIENT): Int

    fun sqlite3_bind_text(stmt: Pointer, idx: Int, text: String, nByte: Int = -1, destrOpt: Int = SQLITE_TRANSIENT): Int

    fun sqlite3_get_autocommit(db: Pointer): Int

    fun sqlite3_bind_parameter_index(stmt: Pointer, name: String): Int

    fun sqlite3_reset(stmt: Pointer): Int

}

/** SQLite C API result and constant codes. */
const val SQLITE_OK = 0
const val SQLITE_ERROR = 1
const val SQLITE_BUSY = 5
const val SQLITE_LOCKED = 6
const val SQLITE_CONSTRAINT = 19
/**
 * sqlite3_step returns SQLITE_ROW while a result row is ready and SQLITE_DONE once the statement
 * has finished.
 */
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
// We need SQLITE_TRANSIENT from sqlite3.h (https://www.sqlite.org/c3ref/bind_blob.html)
const val SQLITE_TRANSIENT = -1

/** Lazily-loaded SQLite3 native library. */
val defaultSqliteLib: Sqlite3Lib by lazy {
    // Use UTF-8 for string marshalling regardless of the JVM default charset.
    System.setProperty("jna.encoding", "UTF-8")
    // Android loads a library named sqliteX, and other platforms load the system sqlite3 library.
    val libName = if (Platform.isAndroid()) "sqliteX" else "sqlite3"
    Native.load(libName, Sqlite3Lib::class.java)
}
