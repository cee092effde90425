// Stand-in for the uni-app x host runtime's UTSCallback: a JS function handed to native code. The
// host subclasses it; fnJS is where native code caches the Kotlin wrapper it made for it.
package io.dcloud.uts

abstract class UTSCallback {
    var fnJS: Any? = null

    abstract operator fun invoke(vararg args: Any?): Any?
}
