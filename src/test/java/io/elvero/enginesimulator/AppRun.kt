package io.elvero.enginesimulator

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app and plays the user actions of the file named by -Dactions (see the README's "Run"):
 * after each line, one line of the app model's state and a screenshot in target/run/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    @Test
    fun run() {
        val lines = File(System.getProperty("actions") ?: "examples/drive.txt").readLines()
            .map { it.substringBefore('#').trim().split(Regex("\\s+")) }.filter { it[0].isNotEmpty() }
        val (features, actions) = lines.partition { it[0] == "feature" }
        val d = CockpitDriver(features.map { it[1] })
        val fingers = mutableMapOf<String, CockpitDriver.Finger>()
        val out = File("target/run").apply { deleteRecursively(); mkdirs() }
        println("start: ${d.state()}")
        d.screenshot(File(out, "00-start.png"))
        actions.forEachIndexed { i, words ->
            val ms = words.getOrNull(2)?.toLong()
            when (words[0]) {
                "tap" -> d.tap(words[1])
                "press" -> fingers[words[1]] = d.pedalDown(words[1])
                "release" -> d.release(fingers.remove(words[1]) ?: error("no finger on ${words[1]}"))
                "hold" -> d.hold(words[1], ms ?: 1000)
                "key" -> d.key(words[1], ms ?: 100)
                "wait" -> d.step(words[1].toLong())
                else -> error("unknown action: ${words.joinToString(" ")}")
            }
            println("${i + 1} ${words.joinToString(" ")}: ${d.state()}")
            d.screenshot(File(out, "%02d-%s.png".format(i + 1, words[0])))
        }
    }
}
