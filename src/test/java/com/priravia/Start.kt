/*
 * Runs StartRun through JUnit, prints each failure's stack trace, and exits with 0 when every test
 * passed, 1 otherwise.
 */
package com.priravia

import kotlin.system.exitProcess
import org.junit.runner.JUnitCore

/** The start command's entry point (README): runs [StartRun] and reports its outcome. */
object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(StartRun::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
