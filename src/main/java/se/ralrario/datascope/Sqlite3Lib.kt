package se.ralrario.datascope

import com.sun.jna.Callback
import com.sun.jna.Library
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

    fun sqlite3_column_blob(stmt: Pointer, iCol: Int): Pointer

    fun sqlite3_column_bytes(stmt: Pointer, iCol: Int): Int

    fun sqlite3_column_double(stmt: Pointer, iCol: Int): Double

    fun sqlite3_changes(stmt: Pointer): Int

    fun sqlite3_bind_null(stmt: Pointer, idx: Int): Int

    fun sqlite3_bind_int(stmt: Pointer, idx: Int, value: Int): Int

    fun sqlite3_bind_int64(stmt: Pointer, idx: Int, value: Long): Int

    fun sqlite3_bind_double(stmt: Pointer, idx: Int, value: Double): Int

    fun sqlite3_bind_blob(stmt: Pointer, idx: Int, value: Pointer, size: Int, destrOpt: Int = SQLITE_TRANSIENT): Int

    fun sqlite3_bind_text(stmt: Pointer, idx: Int, text: String, nByte: Int = -1, destrOpt: Int = SQLITE_TRANSIENT): Int

    fun sqlite3_get_autocommit(db: Pointer): Int

    fun sqlite3_bind_parameter_index(stmt: Pointer, name: String): Int

    fun sqlite3_reset(stmt: Pointer): Int

}

// We need SQLITE_TRANSIENT from sqlite3.h (https://www.sqlite.org/c3ref/bind_blob.html)
const val SQLITE_TRANSIENT = -1
