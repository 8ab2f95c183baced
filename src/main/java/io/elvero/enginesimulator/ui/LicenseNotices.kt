/*
 * Turns the bundled licenses.json asset into sections of entries plus one shared map of full
 * license texts, where each entry names its text by key instead of carrying it. load reads the
 * asset and hands the raw string to parse, which walks the JSON tree by hand rather than through
 * serializers. text then looks up an entry's key in that map.
 */
package io.elvero.enginesimulator.ui

import android.content.Context
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The bundled open-source notices, parsed from the `licenses.json` asset.
 */
data class LicenseNotices(
    val sections: List<Section>,
    val texts: Map<String, String>,
) {
    data class Section(
        val id: String,
        val title: String,
        val entries: List<Entry>,
    )

    data class Entry(
        val id: String,
        val name: String,
        val version: String?,
        val license: String,
        val text: String,
    ) {
        /** `license · version`, with either part dropped when it is not known. */
        val detail: String
            get() = listOfNotNull(license.ifEmpty { null }, version).joinToString(" · ")
    }

    /**
     * A key with no match in texts gives an empty string rather than an error.
     */
    fun text(entry: Entry): String = texts[entry.text].orEmpty()

    companion object {
        fun load(context: Context): LicenseNotices =
            context.assets.open("licenses.json").bufferedReader().use { parse(it.readText()) }

        fun parse(json: String): LicenseNotices {
            // The required keys are read with getValue, which throws if one is absent, so one
            // malformed section or entry makes the whole parse fail.
            val root = Json.parseToJsonElement(json).jsonObject

            val sections = root.getValue("sections").jsonArray.map { element ->
                val section = element.jsonObject
                Section(
                    id = section.string("id"),
                    title = section.string("title"),
                    entries = section.getValue("entries").jsonArray.map { rawEntry ->
                        val entry = rawEntry.jsonObject
                        Entry(
                            id = entry.string("id"),
                            name = entry.string("name"),
                            version = entry["version"]?.jsonPrimitive?.content,
                            license = entry.string("license"),
                            text = entry.string("text"),
                        )
                    },
                )
            }

            val texts = root.getValue("texts").jsonObject.mapValues { (_, value) ->
                value.jsonPrimitive.content
            }

            return LicenseNotices(sections, texts)
        }

        private fun JsonObject.string(key: String): String = getValue(key).jsonPrimitive.content
    }
}
