/*
 * A BasePipe's search yields Pipes carrying its id, a name and an arguments string, and
 * startExecution hands the Pipe back to that BasePipe's execute.
 */
package com.ss.aris.open.pipes.entity

open class Pipe(val id: Int, val displayName: String?, private val basePipe: BasePipe?) {
    var arguments = ""

    constructor(pipe: Pipe) : this(pipe.id, pipe.displayName, pipe.basePipe) {
        arguments = pipe.arguments
    }

    fun setExecutable(executable: String) {
        arguments = executable
    }

    fun startExecution() {
        // A pipe without a BasePipe does nothing.
        basePipe?.execute(this)
    }
}

class Instruction(val body: String)

abstract class BasePipe(val id: Int, name: String) {
    val defaultPipe = Pipe(id, name, this)

    abstract fun search(input: String): List<Pipe>

    abstract fun execute(pipe: Pipe)
}
