/*
 * Runs the API once against the file named on the command line: migrate a schema, insert inside a
 * write scope, batch-insert, read inside a read scope, then migrate the library's own tables and
 * use a key-value repo. The library migrator runs before the repo is created, as in the key-value
 * tests.
 */
package se.ralrario.datascope.example

import kotlinx.coroutines.runBlocking
import se.ralrario.datascope.*
import se.ralrario.datascope.keyvalue.createKeyValueRepo

// An example caller: mvn -B -q test-compile exec:java -Dexec.args=/tmp/example.db
fun main(args: Array<String>) = runBlocking {
    val db = createSqliteDatabase(args.single())
    // use closes the database when the block ends or throws.
    db.use {
        db.migrate(DatabaseSchema("example"), listOf("CREATE TABLE city (name TEXT NOT NULL, people INTEGER)"))

        db.write {
            db.execWrite("INSERT INTO city (name, people) VALUES (@name, @people)", listOf("@name" to "Lund", "@people" to 94000))
        }
        // The null binds as NULL, so Umeå is stored without a population and its line prints null.
        db.execBatchWrite("INSERT INTO city (name, people) VALUES (@name, @people)", listOf("@name", "@people"),
            sequenceOf(listOf("Malmö", 357000), listOf("Umeå", null)))

        db.read {
            for (row in db.execRead("SELECT name, people FROM city ORDER BY name"))
                println("${row.getString("name")}: ${row.getNullableInt("people")}")
        }

        createDataScopeDatabaseMigrator(db).migrate()
        val repo = createKeyValueRepo("example", db)
        repo.putString("greeting", "hello")
        repo.putLong("visits", 42L)
        println("greeting = ${repo.getString("greeting")}, visits = ${repo.getLong("visits")}")
    }
}
