/*
 * Stand-in for React Native's DefaultNewArchitectureEntryPoint: whether the new architecture's
 * renderer (Fabric) is on. React Native's native libraries are not here, so it is off.
 */
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
  public static final boolean fabricEnabled = false;

  private DefaultNewArchitectureEntryPoint() {}
}
