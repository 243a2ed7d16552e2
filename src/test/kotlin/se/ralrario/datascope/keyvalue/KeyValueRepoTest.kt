/*
 * Tests the key-value repo on a database prepared with the library's own migrator. It covers typed
 * puts and gets, separation by schema name, and how the repo's cache follows write scopes. withDb
 * runs the migrator before every block, since the repo works on the datascope_key_value table. The
 * last test calls mergeCacheWithScopeState directly, without a database.
 */
package se.ralrario.datascope.keyvalue

import java.io.File
import kotlin.test.*
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import se.ralrario.datascope.*

class KeyValueRepoTest {
    @TempDir
    lateinit var dir: File

    private fun withDb(block: suspend (SqliteDatabase) -> Unit) = runBlocking {
        createSqliteDatabase("$dir/test.db").use {
            createDataScopeDatabaseMigrator(it).migrate()
            block(it)
        }
    }

    @Test
    fun `puts and gets each type per schema`() = withDb { db ->
        val repo = createKeyValueRepo("app", db)
        repo.putBytes("bytes", byteArrayOf(1, 2))
        repo.putInt("int", 3)
        repo.putString("string", "text")
        repo.putLong("long", 1L shl 40)

        // A fresh repo for the same schema must see the values too, so they are read from the
        // table, not only from the first repo's cache.
        for (read in listOf(repo, createKeyValueRepo("app", db))) {
            assertContentEquals(byteArrayOf(1, 2), read.getBytes("bytes"))
            assertEquals(3, read.getInt("int"))
            assertEquals("text", read.getString("string"))
            assertEquals(1L shl 40, read.getLong("long"))
        }
        // The same key under another schema name is not found.
        assertNull(createKeyValueRepo("other", db).getString("string"))
    }

    @Test
    fun `the cache keeps only what a committed scope put`() = withDb { db ->
        val repo = createKeyValueRepo("app", db)
        repo.putString("key", "old")
        assertFailsWith<IllegalStateException> {
            db.write {
                repo.putString("key", "rolled back")
                error("boom")
            }
        }
        // Both the cache and a fresh repo still give the value from before the rolled-back scope.
        assertEquals("old", repo.getString("key"))
        assertEquals("old", createKeyValueRepo("app", db).getString("key"))

        db.write {
            repo.putString("key", "new")
            // Inside the scope, the repo returns its own uncommitted put.
            assertEquals("new", repo.getString("key"))
        }
        assertEquals("new", repo.getString("key"))

        // A missing key is cached as null
        assertNull(repo.getString("missing"))
        // This row is written past the repo, so the cached miss still hides it.
        db.execWrite("INSERT INTO datascope_key_value (schema, key, value) VALUES ('app', 'missing', 'there')")
        assertNull(repo.getString("missing"))
    }

    @Test
    fun `a merge keeps the entry with the higher revision`() {
        // For a, the cache's revision 2 beats the scope's 1; for b, the scope's 2 beats the
        // cache's 1; c exists only in the scope and is added.
        val cache = mapOf("a" to CacheEntry(2, "cache"), "b" to CacheEntry(1, "cache"))
        val scope = mapOf("a" to CacheEntry(1, "scope"), "b" to CacheEntry(2, "scope"), "c" to CacheEntry(1, "scope"))
        assertEquals(
            mapOf("a" to CacheEntry(2, "cache"), "b" to CacheEntry(2, "scope"), "c" to CacheEntry(1, "scope")),
            mergeCacheWithScopeState(cache, scope),
        )
    }
}
