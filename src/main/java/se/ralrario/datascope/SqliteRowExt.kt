/*
 * Typed readers for a row held as a map from column name to value. Each getter fetches with
 * getValue, treats a stored null as absent and casts the value; it expects integers as Long and
 * reals as Double, narrowing them for Int and Float. The non-null getters throw TypeCastException
 * on a null value, while the nullable ones return null. The list helpers read a result that has
 * one row and one column.
 */
package se.ralrario.datascope

import kotlin.TypeCastException
import kotlin.collections.singleOrNull

typealias SqliteRow = Map<String, Any?>

/**
 * A missing key throws NoSuchElementException from getValue, and a non-Long value throws
 * ClassCastException. toInt keeps only the low 32 bits, so 4294967297L gives 1.
 */
fun SqliteRow.getInt(key: String): Int =
        getValue(key)?.let { (it as Long).toInt() } ?: throw TypeCastException("key $key value was null, expected an int")

/**
 * Only a stored null gives null; a missing key still throws.
 */
fun SqliteRow.getNullableInt(key: String): Int? = getValue(key)?.let { (it as Long).toInt() }

fun SqliteRow.getLong(key: String): Long =
        getValue(key)?.let { it as Long } ?: throw TypeCastException("key $key value was null, expected a long")

fun SqliteRow.getNullableLong(key: String): Long? = getValue(key)?.let { it as Long }

fun SqliteRow.getFloat(key: String): Float =
        getValue(key)?.let { (it as Double).toFloat() } ?: throw TypeCastException("key $key value was null, expected a float")

fun SqliteRow.getNullableFloat(key: String): Float? = getValue(key)?.let { (it as Double).toFloat() }

fun SqliteRow.getDouble(key: String): Double =
        getValue(key)?.let { it as Double } ?: throw TypeCastException("key $key value was null, expected a double")

fun SqliteRow.getNullableDouble(key: String): Double? = getValue(key)?.let { it as Double }

fun SqliteRow.getString(key: String): String =
        getValue(key)?.let { it as String } ?: throw TypeCastException("key $key value was null, expected a string")

fun SqliteRow.getNullableString(key: String): String? = getValue(key)?.let { it as String }

fun SqliteRow.getByteArray(key: String): ByteArray =
        getValue(key)?.let { it as ByteArray } ?: throw TypeCastException("key $key value was null, expected a byte array")

fun SqliteRow.getNullableByteArray(key: String): ByteArray? = getValue(key)?.let { it as ByteArray }

/**
 * single throws unless there is exactly one row holding exactly one column.
 */
fun List<SqliteRow>.singleInt() = (single().values.single() as Long).toInt()
/**
 * Gives null for no rows, several rows, several columns or a null value, but a non-Long value
 * still throws.
 */
fun List<SqliteRow>.singleIntOrNull() = singleOrNull()?.values?.singleOrNull()?.let { (it as Long).toInt() }
fun List<SqliteRow>.singleString() = single().values.single() as String
fun List<SqliteRow>.singleStringOrNull() = singleOrNull()?.values?.singleOrNull() as String?
fun List<SqliteRow>.singleLong() = single().values.single() as Long
fun List<SqliteRow>.singleFloat() = (single().values.single() as Double).toFloat()
fun List<SqliteRow>.singleDouble() = single().values.single() as Double
