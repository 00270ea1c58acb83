/*
 * The three line cap styles; no behaviour is attached here.
 */
package com.lannonia.api.world;

public enum WorldLineCap { BUTT, SQUARE, ROUND }
