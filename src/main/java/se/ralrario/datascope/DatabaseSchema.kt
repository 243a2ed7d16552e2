/*
 * Inline wrapper around a schema name, validated at construction to be 2 to 20 characters, all
 * letters or digits.
 */
package se.ralrario.datascope

@JvmInline
public value class DatabaseSchema(public val value: String) {
    init {
        require(value.length in 2..20) {
            "Schema length must be [2, 20]."
        }
        // Char.isLetterOrDigit is Unicode-aware, so non-ASCII letters such as å also pass.
        require(value.all(Char::isLetterOrDigit)) {
            "Schema must contain only letters and digits."
        }
    }
}
