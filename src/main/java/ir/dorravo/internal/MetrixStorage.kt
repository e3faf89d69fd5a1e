/*
 * Persists core values in the "dorravo_storage" preferences in two shapes: single strings through
 * delegated properties, and maps kept as one JSON string under a key.
 */
package ir.dorravo.internal

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Persisted values of the core, in its own shared preferences. */
internal class MetrixStorage(context: Context) {
    private val prefs = context.getSharedPreferences("dorravo_storage", Context.MODE_PRIVATE)

    /**
     * Reads go to the preferences on every access; a stored null falls back to the default, and
     * writes use apply, so disk writing happens asynchronously.
     */
    fun storedString(key: String, default: String) = object : ReadWriteProperty<Any?, String> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = prefs.getString(key, default) ?: default

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
            prefs.edit().putString(key, value).apply()
        }
    }

    fun <T : Any> createStoredMap(key: String, type: Class<T>) = PersistedMap(prefs, key, type)
}

/** A map kept as one JSON object under its key; a null value is kept as JSON null. */
internal class PersistedMap<T : Any>(
    private val prefs: SharedPreferences,
    private val key: String,
    private val type: Class<T>,
) : AbstractMap<String, T>() {
    /**
     * Reparses the stored JSON on each access, so the map view follows the latest write; each
     * value is cast to the map's type.
     */
    override val entries: Set<Map.Entry<String, T>>
        get() = stored().let { json -> json.keys().asSequence().associateWith { type.cast(json.get(it))!! }.entries }

    /**
     * Synchronized, so two putAll calls on one instance cannot interleave their read, merge and
     * write and lose keys.
     */
    @Synchronized
    fun putAll(values: Map<String, Any?>) {
        val json = stored()
        // Merges rather than replaces: stored {"plan":"gold"} plus putAll of {"tier":1} leaves
        // both keys.
        values.forEach { (name, value) -> json.put(name, value ?: JSONObject.NULL) }
        prefs.edit().putString(key, json.toString()).apply()
    }

    /**
     * With nothing stored, "{}" is parsed, so the map starts empty.
     */
    private fun stored() = JSONObject(prefs.getString(key, "{}")!!)
}
