/*
 * addId and addExecutable build a script and toString prints it; parse reads that form back, so
 * the two round-trip for schemes made of word characters.
 */
package com.ss.aris.open.pipes.pri

/**
 * A pipe's script, e.g. `pipe://id=58?widgetId=3`: the pipe's id and its executable.
 */
class PRI(private val scheme: String) {
    var id = 0
        private set
    var executable = ""
        private set

    fun addId(id: Int) = apply { this.id = id }

    fun addExecutable(executable: String) = apply { this.executable = executable }

    override fun toString() = "$scheme://id=$id$executable"

    companion object {
        fun parse(script: String): PRI? = Regex("(\\w+)://id=(\\d+)(.*)").matchEntire(script)?.groupValues?.let {
            PRI(it[1]).addId(it[2].toInt()).addExecutable(it[3])
        }
    }
}
