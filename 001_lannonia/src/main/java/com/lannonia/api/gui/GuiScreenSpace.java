/*
 * Contract for converting between screen pixels and a scaled, offset design coordinate space,
 * including sizes, refreshed through update.
 */
package com.lannonia.api.gui;

interface GuiScreenSpace {
    void update(float screenWidth, float screenHeight);

    float screenWidth();

    float screenHeight();

    float designWidth();

    float designHeight();

    float scale();

    float offsetX();

    float offsetY();

    float toDesignX(double screenX);

    float toDesignY(double screenY);

    int toScreenX(float designX);

    int toScreenY(float designY);

    int toScreenSize(float designSize);
}
