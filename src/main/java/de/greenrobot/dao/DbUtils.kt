package de.greenrobot.dao

import android.content.Context
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder
import java.io.IOException

/**
 * Runs the SQL script of an asset on the database, statement by statement (statements end with ";" at the end
 * of a line; lines starting with "--" are comments).
 *
 * @return the number of statements run
 */
@Throws(IOException::class)
fun executeSqlScript(context: Context, db: SQLiteDatabaseHolder, assetFilename: String): Int {
    val script = context.assets.open(assetFilename).use { it.readBytes().toString(Charsets.UTF_8) }
    val statements = splitSqlScript(script)
    for (statement in statements) {
        db.execSQL(statement)
    }
    return statements.size
}

/**
 * @return the statements of the script, without comments and the closing ";"
 */
fun splitSqlScript(script: String): List<String> {
    val statements = ArrayList<String>()
    val current = StringBuilder()
    for (line in script.lines()) {
        val trimmed = line.trim()
        if (trimmed.isEmpty() || trimmed.startsWith("--")) {
            continue
        }
        current.append(line).append('\n')
        if (trimmed.endsWith(";")) {
            val statement = current.toString().trim().removeSuffix(";").trim()
            if (statement.isNotEmpty()) {
                statements.add(statement)
            }
            current.setLength(0)
        }
    }
    if (current.isNotBlank()) {
        statements.add(current.toString().trim())
    }
    return statements
}
