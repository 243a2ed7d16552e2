/*
 * Stores nullable byte arrays, strings, ints and longs in the datascope_key_value table, with each
 * read and write filtered by the schema given at construction. The typed getters share one query
 * and cast its result, and the typed setters share one write path.
 */
package se.ralrario.datascope.keyvalue

import se.ralrario.datascope.SqliteDatabase

class SqliteKeyValueRepo internal constructor(
    private val db: SqliteDatabase,
    private val schema: String,
) : KeyValueRepo {

    /**
     * A missing key gives null, while a stored value of another type makes this cast throw
     * ClassCastException.
     */
    override suspend fun getBytes(key: String): ByteArray? =
        get(key) as ByteArray?

    override suspend fun getInt(key: String): Int? =
        (get(key) as Long?)?.toInt()

    override suspend fun getString(key: String): String? =
        get(key) as String?

    override suspend fun getLong(key: String): Long? =
        get(key) as Long?

    override suspend fun putBytes(key: String, value: ByteArray?) =
        put(key, value)

    override suspend fun putInt(key: String, value: Int?) =
        put(key, value)

    override suspend fun putString(key: String, value: String?) =
        put(key, value)

    override suspend fun putLong(key: String, value: Long?) =
        put(key, value)

    /**
     * Returns null when no row matches, and also when several rows or columns come back, since
     * singleOrNull gives null then.
     */
    private suspend fun get(key: String): Any? = db.execRead(
        "SELECT value FROM datascope_key_value WHERE schema = @schema AND key = @key",
        listOf("@schema" to schema, "@key" to key),
    ).singleOrNull()?.values?.singleOrNull()

    // Upsert: try an update first, insert only when no row matched.
    private suspend fun put(key: String, value: Any?) {
        db.write {
            val params = listOf("@schema" to schema, "@key" to key, "@value" to value)
            val affected = db.execWrite(
                "UPDATE datascope_key_value SET value = @value WHERE schema = @schema AND key = @key",
                params,
            )
            // Zero affected rows means the key is new for this schema: a first putLong("a", 1)
            // inserts, and a second call updates that row.
            if (affected == 0) {
                db.execWrite(
                    "INSERT INTO datascope_key_value (schema, key, value) VALUES (@schema, @key, @value)",
                    params,
                )
            }
        }
    }
}
