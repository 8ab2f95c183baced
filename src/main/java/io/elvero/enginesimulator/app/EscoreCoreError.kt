package io.elvero.enginesimulator.app

internal class EscoreCoreError(val code: Int) :
    Exception("$DOMAIN $code") {
    // No stack trace is captured for core errors.
    override fun fillInStackTrace(): Throwable = this

    companion object {
        const val DOMAIN = "io.elvero.enginesimulator.escore"
    }
}
