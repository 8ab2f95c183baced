/*
 * Checks under Robolectric that the app's resources match what its code and manifest expect. The
 * checks cover the R ids against the resource table, the manifest's themes, icon and application
 * class, the splash-to-main theme handoff, drawable types, format-string arguments, the recordings
 * FileProvider and the bundled licence notices. Each test reads only from the shared application
 * context, so the tests need no order among them.
 */
package io.elvero.enginesimulator

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.VectorDrawable
import androidx.core.content.FileProvider
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ResourceTableTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun everyIdOfTheHandWrittenRNamesTheSameResourceInAaptsTable() {
        val res = context.resources
        val types = HashSet<String>()
        // Walks every nested class of R and its declared fields; only int fields are resource ids,
        // so other fields are skipped.
        for (type in R::class.java.declaredClasses) for (f in type.declaredFields) {
            if (f.type != Int::class.javaPrimitiveType) continue
            val id = f.getInt(null)
            // Rebuilds "type/entry" from the table, turning dots into underscores the way R field
            // names do, e.g. style Theme.EngineSimulator becomes style/Theme_EngineSimulator.
            val inTable = try {
                res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id).replace('.', '_')
            } catch (e: Resources.NotFoundException) {
                "nothing"
            }
            // An id missing from the table yields "nothing", which never equals a "type/name"
            // pair, so the test fails and the message shows the id in hex.
            assertEquals("R.${type.simpleName}.${f.name} = 0x${id.toString(16)} names $inTable", "${type.simpleName}/${f.name}", inTable)
            if (type.simpleName == "string") assertTrue(f.name, context.getString(id).isNotBlank())
            types.add(type.simpleName)
        }
        // The set must be exactly these six types, so a class appearing in or vanishing from R
        // fails here.
        assertEquals(setOf("color", "drawable", "mipmap", "string", "style", "xml"), types)
    }

    @Test
    fun manifestThemesAndArtResolve() {
        val pm = context.packageManager
        val main = pm.getActivityInfo(ComponentName(context, "$PACKAGE.MainActivity"), 0)
        assertEquals(R.style.Theme_EngineSimulator_Starting, main.theme)
        val app = pm.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        assertEquals(R.style.Theme_EngineSimulator, app.theme)
        assertEquals(R.mipmap.ic_launcher, app.icon)
        assertEquals("$PACKAGE.EngineSimulatorApplication", app.className)
        // The default is true, so this passes only when the meta-data is present and explicitly
        // false.
        assertEquals(false, app.metaData.getBoolean("io.sentry.auto-init", true))

        // installSplashScreen() moves the activity from the splash theme to postSplashScreenTheme
        val splash = context.resources.newTheme().apply { applyStyle(R.style.Theme_EngineSimulator_Starting, true) }
        // Reads postSplashScreenTheme from a theme built from the splash style, proving the
        // handoff lands on the main theme.
        val attrs = splash.obtainStyledAttributes(intArrayOf(androidx.core.splashscreen.R.attr.postSplashScreenTheme))
        assertEquals(R.style.Theme_EngineSimulator, attrs.getResourceId(0, 0))
        attrs.recycle()

        // Every drawable except launch_background must inflate as a VectorDrawable.
        val drawables = R.drawable::class.java.declaredFields.map { it.getInt(null) } - R.drawable.launch_background
        for (id in drawables) assertTrue(context.getDrawable(id) is VectorDrawable)
        assertTrue(context.getDrawable(R.mipmap.ic_launcher) is AdaptiveIconDrawable)
        assertTrue(context.getDrawable(R.mipmap.ic_launcher_adaptive) is AdaptiveIconDrawable)
    }

    @Test
    fun formatStringsTakeTheirCallersArguments() {
        // Each call passes the same arguments its callers pass, so a changed placeholder count or
        // type shows up as a wrong string.
        assertEquals("5 h left", context.getString(R.string.engine_pass_hours, 5))
        assertEquals("46%", context.getString(R.string.pedal_value_percent, 46))
        assertEquals("Sport · 8-speed automatic · Stock", context.getString(
            R.string.settings_value,
            context.getString(R.string.drive_mode_sport),
            context.getString(R.string.transmission_at8),
            context.getString(R.string.exhaust_stock),
        ))
        assertEquals("V12 Smooth unlocked", context.getString(R.string.ad_done_title, context.getString(R.string.engine_v12_smooth)))
    }

    @Test
    fun recordingsProviderAndLicenceNoticesAreBundled() {
        // the authority MainActivity.shareDriveRecording uses, configured by @xml/recording_paths
        val clip = File(context.cacheDir, "recordings/drive.mp4")
        // The authority is the package name plus ".recordings"; the expected URI pins both it and
        // the path the provider maps the cache file to.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.recordings", clip)
        assertEquals("content://$PACKAGE.recordings/recordings/drive.mp4", uri.toString())

        val notices = Json.parseToJsonElement(context.assets.open("licenses.json").bufferedReader().use { it.readText() }).jsonObject
        val texts = notices.getValue("texts").jsonObject
        val sections = notices.getValue("sections").jsonArray.map { it.jsonObject }
        // The notices must have exactly these two section titles, in this order.
        assertEquals(listOf("licenses.section.app", "licenses.section.gms"), sections.map { it.getValue("title").jsonPrimitive.content })
        // Every entry's "text" must be a key of the "texts" object, so no entry points to a
        // missing notice.
        for (entry in sections.flatMap { it.getValue("entries").jsonArray }) {
            assertTrue(entry.toString(), entry.jsonObject.getValue("text").jsonPrimitive.content in texts)
        }
    }

    private companion object {
        const val PACKAGE = "io.elvero.enginesimulator"
    }
}
