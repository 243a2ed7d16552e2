package se.ralrario.datascope.keyvalue

import kotlinx.coroutines.Dispatchers
import se.ralrario.datascope.*

/**
 * This decorator adds local cache and handles DataScope changes
 */
internal class KeyValueRepoCacheDecorator(
        private val delegate: KeyValueRepo,
        db: DataScope
) : KeyValueRepo {

    // Holds data that can be read by the current coroutine.
    // If the data has been set in the scope state it takes precedence over the static in-memory cache.
    private val data: Map<String, CacheEntry>
        get() = scopeState.value?.data ?: cacheHelper.cache

    private val cacheHelper = SqliteDatabaseCacheHelper<CacheScopeState, Map<String, CacheEntry>>(
            dbWithCacheStrategy = db.withCacheStrategy(Dispatchers.IO),
            emptyDataProvider = { emptyMap() },
            localDataSetter = { copy(data = it) },
            mergeDataStrategy = ::mergeCacheWithScopeState
    )
    private val scopeState = cacheHelper.scopeState

    override suspend fun getBytes(key: String): ByteArray? = get(key, delegate::getBytes)
    override suspend fun getInt(key: String): Int? = get(key, delegate::getInt)
    override suspend fun getString(key: String): String? = get(key, delegate::getString)
    override suspend fun getLong(key: String): Long? = get(key, delegate::getLong)

    override suspend fun putBytes(key: String, value: ByteArray?) = put(key, value, delegate::putBytes)
    override suspend fun putInt(key: String, value: Int?) { put(key, value, delegate::putInt) }
    override suspend fun putString(key: String, value: String?) = put(key, value, delegate::putString)
    override suspend fun putLong(key: String, value: Long?) = put(key, value, delegate::putLong)

    private suspend fun <T : Any?> get(key: String, getFromDelegate: suspend (key: String) -> T): T {
        @Suppress("UNCHECKED_CAST")
        data.tryGetCacheEntry(key) { return it as T }

        return when (scopeState.value) {
            // Outside an operation scope the fetched value goes into the in-memory cache
            null -> getFromDelegate(key).also { value ->
                cacheHelper.setCacheInPlace { it + (key to CacheEntry(0, value)) }
            }

            // If only scope state has data DO NOT put returned value in in-memory cache since it's out of date
            else -> getFromDelegate(key)
        }
    }

    private suspend fun <T : Any?> put(key: String, value: T, putInDelegate: suspend (key: String, value: T) -> Unit) {
        putInDelegate(key, value)

        cacheHelper.updateData {
            setCacheInPlace { it.setWriteCacheEntry(key, value) }
        }
    }
}

/**
 * Invokes [onCacheHit] with the cached value if [key] has an entry, including a cached null
 */
private inline fun Map<String, CacheEntry>.tryGetCacheEntry(key: String, onCacheHit: (Any?) -> Unit) {
    get(key)?.let { onCacheHit(it.value) }
}

/**
 * Returns a copy with [value] stored under [key] and the entry's revision bumped
 */
private fun Map<String, CacheEntry>.setWriteCacheEntry(key: String, value: Any?): Map<String, CacheEntry> {
    val oldEntry = get(key) ?: return this + (key to CacheEntry(1, value))
    val newEntry = CacheEntry(oldEntry.revision + 1, value)
    return this + (key to newEntry)
}

/**
 * Helper function for merging scope entry revisions into static in-memory cache
 */
internal fun mergeCacheWithScopeState(
        cache: Map<String, CacheEntry>,
        scopeState: Map<String, CacheEntry>
): Map<String, CacheEntry> =
        cache + scopeState.mapValues { (key, newEntry) ->
            val oldEntry = cache[key]
            when {
                oldEntry == null -> newEntry

                // Use cached entry if it is more recent
                oldEntry.revision > newEntry.revision -> oldEntry

                else -> newEntry
            }
        }
