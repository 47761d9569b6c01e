package com.aldalix.utils;

/**
 * Declares no fields or methods, so instances carry no state.
 */
public class DisplayInfo {
}
