/*
 * Exercises the SQLite wrapper against a fresh file in a JUnit temporary directory: opening and
 * releasing handles, schema migrations, reads and writes with named parameters, transaction scopes
 * with post-commit hooks, write-lock conflicts between two handles, row helpers, error types and
 * the connection pool. Most tests go through withDb, which opens the database at path, runs the
 * suspend block under runBlocking and closes the handle with use. Some tests open a second handle
 * on the same file to see what another connection reads, or whether the lock is still held.
 */
package se.ralrario.datascope

import java.io.File
import kotlin.test.*
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class SqliteDatabaseTest {
    @TempDir
    lateinit var dir: File

    /**
     * Computed on each access because dir is injected after the class is constructed; every handle
     * opened in a test points at this one file.
     */
    private val path get() = "$dir/test.db"

    /**
     * Bridges blocking JUnit methods to the suspend API; use closes the handle even when the block
     * throws, so a failed assertion does not leave the file locked.
     */
    private fun withDb(block: suspend (SqliteDatabase) -> Unit) = runBlocking {
        createSqliteDatabase(path).use { block(it) }
    }

    @Test
    fun `dispose and use release the database`() = runBlocking {
        val db = createSqliteDatabase(path)
        db.execWrite("CREATE TABLE t (x INTEGER)")
        // After dispose a new handle must be able to write; if this handle still held its lock,
        // the insert on the next line would fail.
        db.dispose()
        createSqliteDatabase(path).use { it.execWrite("INSERT INTO t VALUES (1)") }
        // Neither still holds the write lock
        createSqliteDatabase(path).use { assertEquals(1, it.execWrite("INSERT INTO t VALUES (2)")) }
    }

    @Test
    fun `migrate runs only the migrations not yet run`() = withDb { db ->
        val schema = DatabaseSchema("app")
        db.migrate(schema, listOf("CREATE TABLE a (x INTEGER)"))
        // The first migration is listed again, but only the new one at index 1 runs; a second
        // CREATE TABLE a would fail, and a count of 0 shows that b exists.
        db.migrate(schema, listOf("CREATE TABLE a (x INTEGER)", "CREATE TABLE b (x INTEGER)"))
        assertEquals(0, db.execRead("SELECT count(*) FROM b").singleInt())

        val ran = mutableListOf<Int>()
        // Migrations may also be suspend lambdas; for a new schema they all run in list order,
        // giving 1 then 2.
        db.migrate(DatabaseSchema("other"), listOf(suspend { ran += 1 }, suspend { ran += 2 }))
        assertEquals(listOf(1, 2), ran)
    }

    @Test
    fun `migration versions start at user_version, stay per schema and roll back on a throw`() = withDb { db ->
        db.execWrite("PRAGMA user_version = 2")
        val ran = mutableListOf<Int>()
        // The test expects schema one to skip its first two migrations under user_version 2 and
        // run only the third, while schema two still runs its only migration, so versions are kept
        // per schema.
        db.migrate(DatabaseSchema("one"), listOf(suspend { ran += 1 }, suspend { ran += 2 }, suspend { ran += 3 }))
        db.migrate(DatabaseSchema("two"), listOf(suspend { ran += 4 }))
        assertEquals(listOf(3, 4), ran)

        // The duplicate CREATE TABLE fails to prepare; the checks below expect the first CREATE
        // TABLE c to be rolled back and no _migrations row for schema three.
        assertFailsWith<PrepareFailedException> {
            db.migrate(DatabaseSchema("three"), listOf("CREATE TABLE c (x INTEGER)", "CREATE TABLE c (x INTEGER)"))
        }
        assertEquals(0, db.execRead("SELECT count(*) FROM sqlite_master WHERE name = 'c'").singleInt())
        // Versions come back as Long; schema one is at 3 even though it ran only one migration,
        // because it started from 2.
        assertEquals(
            listOf(mapOf("schema" to "one", "version" to 3L), mapOf("schema" to "two", "version" to 1L)),
            db.execRead("SELECT schema, version FROM _migrations ORDER BY schema"),
        )
    }

    @Test
    fun `execRead gives rows with each column type`() = withDb { db ->
        db.execWrite("CREATE TABLE t (i INTEGER, r REAL, s TEXT, b BLOB, e BLOB, n TEXT)")
        // Parameters are bound by name, including the @ prefix: an Int binds as an integer, a
        // ByteArray as a blob and null as NULL.
        db.execWrite("INSERT INTO t VALUES (@i, @r, @s, @b, @e, @n)", listOf(
            "@i" to 7, "@r" to 1.5, "@s" to "text", "@b" to byteArrayOf(1, 2), "@e" to ByteArray(0), "@n" to null))

        // INTEGER columns read back as Long, so the row's value equals 7L; REAL comes back as
        // Double and TEXT as String.
        val row = db.execRead("SELECT * FROM t WHERE i = @i", listOf("@i" to 7L)).single()
        assertEquals(listOf(7L, 1.5, "text", null), listOf(row["i"], row["r"], row["s"], row["n"]))
        assertContentEquals(byteArrayOf(1, 2), row["b"] as ByteArray)
        // A zero-length blob reads back as an empty array, not as null.
        assertContentEquals(ByteArray(0), row["e"] as ByteArray)
        // A query that matches nothing gives an empty list rather than throwing.
        assertTrue(db.execRead("SELECT * FROM t WHERE i = 8").isEmpty())
    }

    @Test
    fun `execWrite and execBatchWrite give the rows changed`() = withDb { db ->
        db.execWrite("CREATE TABLE t (x INTEGER)")
        val rows = sequenceOf(listOf(1), listOf(2), listOf(3))
        // Each inner list is one row, matched to the names by position; the test expects the total
        // number of rows changed, here 3.
        assertEquals(3, db.execBatchWrite("INSERT INTO t VALUES (@x)", listOf("@x"), rows))
        // Only 2 and 3 are above 1, so two rows change and become 20 and 30.
        assertEquals(2, db.execWrite("UPDATE t SET x = x * 10 WHERE x > @min", listOf("@min" to 1)))
        assertEquals(listOf(1L, 20L, 30L), db.execRead("SELECT x FROM t ORDER BY x").map { it["x"] })
    }

    @Test
    fun `a write scope commits as one transaction before its post-commit hooks`() = withDb { db ->
        db.execWrite("CREATE TABLE t (x INTEGER)")
        // The second handle sees only committed data, which shows when the scope's inserts become
        // visible.
        createSqliteDatabase(path).use { other ->
            val events = mutableListOf<String>()
            assertNull(db.getCurrent())
            db.write {
                assertSame(this, db.getCurrent())
                assertEquals(ScopeType.WRITE, scopeType)
                db.execWrite("INSERT INTO t VALUES (1)")
                db.execWrite("INSERT INTO t VALUES (2)")
                // The hook runs after commit, so other counts both rows; the line below runs
                // inside the open transaction and counts 0.
                addPostCommitHook { events += "hook: " + other.execRead("SELECT count(*) FROM t").singleInt() }
                events += "block: " + other.execRead("SELECT count(*) FROM t").singleInt()
            }
            assertEquals(listOf("block: 0", "hook: 2"), events)
            assertNull(db.getCurrent())
        }
    }

    @Test
    fun `scopes roll back on a throw, join when nested and keep their elements`() = withDb { db ->
        db.execWrite("CREATE TABLE t (x INTEGER)")
        var hookRan = false
        // The block's own exception comes out of write after the rollback.
        assertFailsWith<IllegalStateException> {
            db.write {
                addPostCommitHook { hookRan = true }
                db.execWrite("INSERT INTO t VALUES (1)")
                error("boom")
            }
        }
        // A rolled-back scope drops its post-commit hooks as well as its inserts.
        assertFalse(hookRan)
        assertEquals(0, db.execRead("SELECT count(*) FROM t").singleInt())

        // A write nested inside a read is refused; a read or write nested inside a write joins the
        // outer scope, as below.
        assertFailsWith<CannotGoFromReadToWriteScopeException> { db.read { db.write { } } }

        db.write {
            setElement("element")
            db.execWrite("INSERT INTO t VALUES (1)")
            db.read {
                // The nested read sees the outer write's uncommitted row, and the element set on
                // the outer scope.
                assertEquals(1, db.execRead("SELECT count(*) FROM t").singleInt())
                assertEquals("element", getElement<String>())
            }
            db.write { assertEquals(1, db.execWrite("INSERT INTO t VALUES (2)")) }
            // dispose is refused while a scope is open on this handle.
            assertFailsWith<CannotDisposeWithActiveScopeException> { db.dispose() }
        }
        // The outer and nested inserts commit together once the outer scope ends.
        assertEquals(2, db.execRead("SELECT count(*) FROM t").singleInt())
    }

    @Test
    fun `a second database cannot write while the first holds the write lock`() = withDb { db ->
        db.execWrite("CREATE TABLE t (x INTEGER)")
        db.execWrite("INSERT INTO t VALUES (1)")
        // Even after these autocommitted writes, db is expected to keep the write lock, so the
        // second handle may read the committed row but is refused a write.
        createSqliteDatabase(path).use { second ->
            assertFailsWith<AnotherProcessHoldsWriteLockException> { second.execWrite("INSERT INTO t VALUES (2)") }
            assertEquals(1, second.execRead("SELECT count(*) FROM t").singleInt())
        }
    }

    @Test
    fun `row helpers convert values and refuse a null`() = withDb { db ->
        db.execWrite("CREATE TABLE t (i INTEGER, s TEXT, d REAL, n INTEGER)")
        db.execWrite("INSERT INTO t VALUES (7, 'seven', 0.5, NULL)")
        val row = db.execRead("SELECT * FROM t").single()
        assertEquals(7, row.getInt("i"))
        assertEquals("seven", row.getString("s"))
        assertEquals(0.5, row.getNullableDouble("d"))
        assertNull(row.getNullableInt("n"))
        // The non-null getters throw TypeCastException on NULL; the nullable variants return null
        // instead.
        assertFailsWith<TypeCastException> { row.getInt("n") }
        // singleInt and singleString read the only column of the only row.
        assertEquals(7, db.execRead("SELECT i FROM t").singleInt())
        assertEquals("seven", db.execRead("SELECT s FROM t").singleString())
    }

    @Test
    fun `statements report bad sql, params and constraints`() = withDb { db ->
        db.execWrite("CREATE TABLE t (x INTEGER NOT NULL)")
        val insert = "INSERT INTO t VALUES (@x)"
        // Malformed SQL fails when the statement is prepared.
        assertFailsWith<PrepareFailedException> { db.execRead("SELEKT 1") }
        // The name @y does not appear in the SQL.
        assertFailsWith<ParamNameNotFoundException> { db.execWrite(insert, listOf("@y" to 1)) }
        // Boolean is not one of the accepted parameter types.
        assertFailsWith<InvalidParamTypeException> { db.execWrite(insert, listOf("@x" to true)) }
        assertFailsWith<ParamNameValueLengthMismatchException> {
            // Two values are given for one name.
            db.execBatchWrite(insert, listOf("@x"), sequenceOf(listOf(1, 2)))
        }
        // The NOT NULL violation surfaces on step, not on prepare.
        assertFailsWith<StepFailedException> { db.execWrite(insert, listOf("@x" to null)) }
    }

    @Test
    fun `schema names must be 2 to 20 letters and digits`() {
        // One letter, 21 letters and a dash each break the 2-to-20 letters-and-digits rule.
        for (name in listOf("a", "a".repeat(21), "no-dash")) {
            assertFailsWith<IllegalArgumentException> { DatabaseSchema(name) }
        }
    }

    @Test
    fun `the connection pool refuses when full and pools a connection once`() {
        // Capacity 2: releasing a twice returns true both times but keeps one entry, b fills the
        // pool and c is refused.
        val pool = LimitedSizeConnectionPool(2)
        val (a, b, c) = List(3) { com.sun.jna.ptr.PointerByReference() }
        assertTrue(pool.release(a))
        assertTrue(pool.release(a))
        assertTrue(pool.release(b))
        assertFalse(pool.release(c))
        // clear returns the pooled entries in release order and leaves the pool empty.
        assertEquals(listOf(a, b), pool.clear())
        assertEquals(0, pool.getCurrentPoolSize())
    }
}
