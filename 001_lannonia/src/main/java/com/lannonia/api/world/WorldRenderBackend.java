/*
 * Names the backends a compatibility report can declare active.
 */
package com.lannonia.api.world;

public enum WorldRenderBackend { PORTABLE_SUBMITS, HYBRID_VALIDATED, SAFE_FALLBACK }
