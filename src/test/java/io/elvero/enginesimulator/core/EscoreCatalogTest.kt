/*
 * Checks the native engine catalogue against the cockpit's naming. Every engine key must map to a
 * name resource and match the sheet order keys, the default engine must be found by its own key,
 * an unknown key yields null, and the transmission keys must be exactly the four listed.
 */
package io.elvero.enginesimulator.core

import io.elvero.enginesimulator.cockpit.CockpitPresentation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EscoreCatalogTest {
    @Test
    fun catalogueLoadsTheEnginesAndTransmissionsTheCockpitNames() {
        val catalog = EscoreCatalog.fromNative()
        // Every key must resolve, or the cockpit throws when it names the engine.
        catalog.engines.forEach { CockpitPresentation.engineNameRes(it.key) }
        // Compared as sets, so neither order nor duplicates in either list affect the result.
        assertEquals(CockpitPresentation.SHEET_ORDER_KEYS.toSet(), catalog.engines.map { it.key }.toSet())
        assertEquals(catalog.defaultEngine, catalog.engineForKey(catalog.defaultEngine.key))
        assertNull(catalog.engineForKey("w16-quad"))
        assertEquals(setOf("at8", "mt5", "mt6", "dct7"), catalog.transmissions.map { it.key }.toSet())
    }
}
