// Stand-in for Minecraft's camera type (the host's part, not render-lib's).
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT
}
