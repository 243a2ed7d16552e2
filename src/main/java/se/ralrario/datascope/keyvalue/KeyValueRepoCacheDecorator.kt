package se.ralrario.datascope.keyvalue

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import se.ralrario.datascope.*

/**
 * This decorator adds local cache and handles DataScope changes
 */
// Rules:
// * In the context of an active scope changes are written to the backend and
//   also persisted in the scope context data.
// * The scope state is only written to the default cache in a post-commit hook
//   of the scope.
class KeyValueRepoCacheDecorator(
    private val inner: KeyValueRepo,
    private val dataScope: DataScope
) : KeyValueRepo {

  @Volatile private var cache: Map<String, CacheEntry> = mapOf()
  private val writeCacheLock = Mutex()

  // used to synchronize access to the overall scope state initialization.
  // Note: synchronization per scope particular scope is not needed since there should always only be one thread
  // executing at any one coroutine context.
  private val initWriteScopeLock = Object()
  private val initReadScopeLock = Object()

  override suspend fun getBytes(key: String): ByteArray? {
    return get(key) { inner.getBytes(key) } as ByteArray?
  }

  override suspend fun getInt(key: String): Int? {
    return get(key) { inner.getInt(key) } as Int?
  }

  override suspend fun getString(key: String): String? {
    return get(key) { inner.getString(key) } as String?
  }

  override suspend fun getLong(key: String): Long? {
    return get(key) { inner.getLong(key) } as Long?
  }

  private suspend fun get(key: String, innerGet: suspend () -> Any?): Any? {
    return when (val currentScope = dataScope.getCurrent()) {
      null -> {
        // no scope, read from default cache without locking.
        cache[key]?.let { return it.value }

        writeCacheLock.withLock {
          // there's a chance another thread populated the cache entry between the cache get above, and blocking on
          // the mutex, so let's do another getter before attempting to populate it ourselves.
          cache[key]?.let { return it.value }

          val value = innerGet()
          cache = cache + (key to CacheEntry(0, value))
          value
        }
      }

      is ActiveScope -> when (currentScope.scopeType) {
        ScopeType.READ -> getFromWithinScope(key, innerGet, currentScope, initReadScopeLock)
        ScopeType.WRITE -> getFromWithinScope(key, innerGet, currentScope, initWriteScopeLock)
      }
    }
  }

  override suspend fun putBytes(key: String, value: ByteArray?) {
    put(key, value) { inner.putBytes(key, value) }
  }

  override suspend fun putInt(key: String, value: Int?) {
    put(key, value) { inner.putInt(key, value) }
  }

  override suspend fun putString(key: String, value: String?) {
    put(key, value) { inner.putString(key, value) }
  }

  override suspend fun putLong(key: String, value: Long?) {
    put(key, value) { inner.putLong(key, value) }
  }

  private suspend fun put(key: String, value: Any?, innerPut: suspend () -> Unit) {
    when (val scope = dataScope.getCurrent()) {
      null -> {
        // no scope, write to default cache with a mutex.
        writeCacheLock.withLock {
          innerPut()
          cache = cache.setWriteCacheEntry(key, value)
        }
      }

      is ActiveScope -> {
        innerPut() // ensure writes to backend are always done, even when scoped. `put` commands cannot be lazy.
        val scopeStateSync = synchronized(initWriteScopeLock) {
          scope.getElement<CacheScopeState>() ?: initScopeState(scope)
        }

        scopeStateSync.data = scopeStateSync.data.setWriteCacheEntry(key, value)
      }
    }
  }

  /** Creates a [CacheScopeState] instance in the given scope, and sets up a post-commit hook to merge the scope
   * cache into the default cache.
   *
   * Important: this method is NOT thread safe, so please synchronize the invocation before calling. */
  private fun initScopeState(scope: ActiveScope): CacheScopeState {
    val scopeState = CacheScopeState(cache)
    scope.setElement(scopeState)

    scope.addPostCommitHook {
      writeCacheLock.withLock {
        cache = mergeCacheWithScopeState(cache, scopeState.data)
      }
    }

    return scopeState
  }

  private suspend fun getFromWithinScope(
      key: String,
      innerGet: suspend () -> Any?,
      scope: ActiveScope,
      initStateLock: Any
  ): Any? {
    scope.getElement<CacheScopeState>()?.let { scopeState ->
      // note: we're not synchronizing here since we don't need to be sure we get the values we're looking for, just
      // that we are certain that cannot be found before hitting the backend. The worst case here is therefore an
      // additional backend query.
      scopeState.data[key]?.let { return it.value }
    }

    val scopeState = synchronized(initStateLock) {
      scope.getElement<CacheScopeState>() ?: initScopeState(scope)
    }

    scopeState.data[key]?.let { return it.value }

    return innerGet().also { value ->
      scopeState.data = scopeState.data + (key to CacheEntry(0, value))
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
