/*
 * Checks TouchRouter hit testing and pointer tracking over three regions, each given as left, top,
 * width and height, where regions later in the list lie on top. A tap target activates only when
 * its pointer ends inside it without having left it. A pedal captures its first pointer and
 * reports drag points relative to its own origin, and replacing the regions with a disabled pedal
 * cancels that drag.
 */
package io.elvero.enginesimulator.input

import io.elvero.enginesimulator.cockpit.Pedal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TouchRouterTest {
    private val throttle = TouchTarget.PedalTarget(Pedal.THROTTLE)
    private val router = TouchRouter().apply {
        setRegions(listOf(
            TouchRegion(TouchTarget.Settings, RectDp(0.0, 0.0, 100.0, 100.0)),
            TouchRegion(TouchTarget.Ignition, RectDp(50.0, 50.0, 100.0, 100.0), haptic = null),
            TouchRegion(throttle, RectDp(200.0, 0.0, 50.0, 100.0)),
        ))
    }

    @Test
    fun topMostRegionTakesTheTapAndReleaseOutsideActivatesNothing() {
        assertEquals(TouchTarget.Ignition, router.hit(PointDp(60.0, 60.0))?.target)
        // x = 100 is just past Settings, whose right edge at 0 + 100 is excluded, and y = 40 is
        // above Ignition.
        assertNull(router.hit(PointDp(100.0, 40.0)))
        // A tap target reports nothing when touched, and haptic = null means Ignition gives no
        // Haptic effect.
        assertEquals(emptyList<TouchEffect>(), router.began(1, PointDp(60.0, 60.0)))
        // (149, 149) is still inside Ignition's 50 to 150 span, so releasing there activates it.
        assertEquals(listOf(TouchEffect.Activate(TouchTarget.Ignition)), router.ended(1, PointDp(149.0, 149.0)))
        // Pointer 2 leaves Settings and comes back, and that excursion means the release yields
        // nothing.
        router.began(2, PointDp(10.0, 10.0))
        router.moved(2, PointDp(300.0, 10.0))
        router.moved(2, PointDp(10.0, 10.0))
        assertEquals(emptyList<TouchEffect>(), router.ended(2, PointDp(10.0, 10.0)))
    }

    @Test
    fun pedalCapturesOnePointerAndIsCancelledWhenBlocked() {
        // (210, 20) minus the pedal's origin (200, 0) gives (10, 20).
        assertEquals(listOf(TouchEffect.DragBegan(throttle, PointDp(10.0, 20.0)), TouchEffect.Haptic(HapticAction.TAP)),
            router.began(1, PointDp(210.0, 20.0)))
        // A second pointer on the already captured pedal gets no effect.
        assertEquals(emptyList<TouchEffect>(), router.began(2, PointDp(220.0, 20.0)))
        // The captured drag keeps reporting outside the region: (300, 90) gives (100, 90).
        assertEquals(listOf(TouchEffect.DragMoved(throttle, PointDp(100.0, 90.0))), router.moved(1, PointDp(300.0, 90.0)))
        assertEquals(setOf(throttle), router.captured)
        assertEquals(listOf(TouchEffect.DragCancelled(throttle)),
            router.setRegions(listOf(TouchRegion(throttle, RectDp(200.0, 0.0, 50.0, 100.0), disabled = true))))
        assertEquals(emptySet<TouchTarget>(), router.captured)
    }
}
