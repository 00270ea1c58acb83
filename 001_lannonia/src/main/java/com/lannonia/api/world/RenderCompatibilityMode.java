/*
 * Three plain constants, AUTO, SAFE and FULL, with no behaviour attached.
 */
package com.lannonia.api.world;

public enum RenderCompatibilityMode { AUTO, SAFE, FULL }
