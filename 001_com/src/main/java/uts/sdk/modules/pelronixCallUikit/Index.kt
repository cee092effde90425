/*
 * JavaScript-facing show and hide calls each forward an id to a native counterpart.
 */
package uts.sdk.modules.pelronixCallUikit

fun showNativeCallByJs(_id: String) {
    showNativeCall(_id)
}

fun hideNativeCallByJs(_id: String) {
    hideNativeCall(_id)
}

fun hideNativeCall(_id: String) {}

fun showNativeCall(_id: String) {}
