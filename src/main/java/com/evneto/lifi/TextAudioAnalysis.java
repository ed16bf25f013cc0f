/*
 * Declares an empty public class that holds no fields or methods.
 */
package com.evneto.lifi;

public class TextAudioAnalysis{
}
