package io.elvero.enginesimulator.app

/**
 * Maps authored renderOrder values 0..MAX_RENDER_ORDER onto Filament
 * renderable priorities starting at BASE_PRIORITY.
 */
object StageRenderOrder {
    const val BASE_PRIORITY = 3
    const val MAX_RENDER_ORDER = 4

    fun priority(renderOrder: Int): Int {
        require(renderOrder in 0..MAX_RENDER_ORDER) {
            "renderOrder $renderOrder has no Filament priority"
        }
        // renderOrder 0 maps to 3 and 4 maps to 7. Values outside 0..4 throw
        // IllegalArgumentException.
        return BASE_PRIORITY + renderOrder
    }
}
