package se.ralrario.datascope.keyvalue

/**
 * Generic key-value repository with data stored in a SQLite database
 */
interface KeyValueRepo {
    suspend fun getBytes(key: String): ByteArray?
    suspend fun getInt(key: String): Int?
    suspend fun getString(key: String): String?
    suspend fun getLong(key: String): Long?
    suspend fun putBytes(key: String, value: ByteArray?)
    suspend fun putInt(key: String, value: Int?)
    suspend fun putString(key: String, value: String?)
    suspend fun putLong(key: String, value: Long?)
}
