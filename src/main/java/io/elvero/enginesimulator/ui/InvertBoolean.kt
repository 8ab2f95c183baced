package io.elvero.enginesimulator.ui

/** Étape suspendue qui inverse l'indicateur reçu. */
private class InvertBoolean {
    /**
     * Returns the negation of the flag and never suspends.
     */
    suspend operator fun invoke(value: Boolean): Boolean = !value
}
