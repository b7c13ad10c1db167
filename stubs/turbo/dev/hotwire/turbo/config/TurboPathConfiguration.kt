// Stand-in for the unserved dev.hotwire.turbo library: the members this app calls, written from its calls.
package dev.hotwire.turbo.config

import android.content.Context
import android.net.Uri
import dev.hotwire.turbo.nav.TurboNavPresentationContext
import org.json.JSONObject

/**
 * Reads the "rules" of a path configuration asset. Every rule whose "patterns" (regular
 * expressions) match a location's path adds its "properties"; later rules win.
 */
class TurboPathConfiguration(context: Context, location: Location) {
    class Location(val assetFilePath: String)

    private val rules = JSONObject(context.assets.open(location.assetFilePath).bufferedReader().use { it.readText() })
        .getJSONArray("rules").let { rules -> (0 until rules.length()).map { rules.getJSONObject(it) } }

    fun properties(location: String): HashMap<String, String> {
        val path = Uri.parse(location).path.orEmpty()
        val properties = HashMap<String, String>()
        for (rule in rules) {
            val patterns = rule.getJSONArray("patterns")
            if ((0 until patterns.length()).any { Regex(patterns.getString(it)).containsMatchIn(path) }) {
                val ruleProperties = rule.getJSONObject("properties")
                ruleProperties.keys().forEach { properties[it] = ruleProperties.getString(it) }
            }
        }
        return properties
    }
}

fun HashMap<String, String>.getContext(): TurboNavPresentationContext =
    if (this["context"] == "modal") TurboNavPresentationContext.MODAL else TurboNavPresentationContext.DEFAULT
