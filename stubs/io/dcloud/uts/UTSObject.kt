// Stand-in for the app framework's runtime (io.dcloud.uts), which loads this plug-in and is served
// by no registry: the base types that the plug-in's option and result classes build on.
package io.dcloud.uts

annotation class JsonNotNull

open class UTSObject

open class UTSJSONObject

fun <T> _uA(vararg items: T): List<T> = items.toList()
