/*
 * Exception carrying a READ or WRITE failure, named in its message.
 */
package io.elvero.enginesimulator.persistence

class StudioSetupSaveException(
    val failure: StudioSetupSaveFailure,
    cause: Throwable? = null,
) : Exception(failure.name, cause)
