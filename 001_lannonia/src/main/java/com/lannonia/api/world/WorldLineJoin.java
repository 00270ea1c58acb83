/*
 * The three line join styles; no behaviour is attached here.
 */
package com.lannonia.api.world;

public enum WorldLineJoin { MITER, BEVEL, ROUND }
