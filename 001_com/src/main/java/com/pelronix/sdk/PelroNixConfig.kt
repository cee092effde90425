package com.pelronix.sdk

import java.io.File

/** Environment, local-storage and optional client metadata configuration. */
public data class PelroNixConfig @JvmOverloads constructor(
    val apiBaseUrl: String,
    val websocketUrl: String,
    val storageNamespace: String,
    val websocketTicketRequired: Boolean = true,
    val baseDirectory: File? = null,
    val clientMetadata: Map<String, String> = emptyMap(),
)
