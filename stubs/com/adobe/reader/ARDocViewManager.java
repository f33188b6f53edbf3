/*
 * Stand-in for the PDF engine's document view manager (the engine is not served). The app only
 * names the type (and passes null).
 */
package com.adobe.reader;

public class ARDocViewManager {
}
