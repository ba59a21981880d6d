package ai.obtario.clipboard

/**
 * Extras key for the per-clip id that isPending compares.
 */
internal const val EXTRA_CLIP_ID = "ai.obtario.authenticator.CLIP_ID"
internal const val LABEL = "Obtario Authenticator code"
