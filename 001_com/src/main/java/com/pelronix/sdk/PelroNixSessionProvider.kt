/*
 * A single-method hook, usable as a lambda, that renews a binding's session and reports the result
 * through a callback.
 */
package com.pelronix.sdk

public fun interface PelroNixSessionProvider {
    public fun renew(
        binding: PelroNixSessionBinding,
        callback: PelroNixCallback<PelroNixSession>,
    )
}
