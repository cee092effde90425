// Stand-ins for the uni-app x host runtime's object types: UTSObject (the base of generated option,
// result and event classes), their source-map hook, the JsonNotNull marker and UTSError.
package io.dcloud.uts

open class UTSObject

class UTSSourceMapPosition(val name: String, val file: String, val line: Int, val column: Int)

interface IUTSSourceMap {
    fun `__$getOriginalPosition`(): UTSSourceMapPosition?
}

@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class JsonNotNull

class UTSError(message: String) : Exception(message)
