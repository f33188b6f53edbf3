/*
 * Three fitting modes for PDF pages, named by how they treat the aspect ratio.
 */
package com.adobe.ayv.articlemodel;

/**
 * How a PDF page is fitted to its window: keeping its aspect (ISOMORPHIC), stretched to fill
 * (ANISOMORPHIC), or scaled by the zoom level only (NONE).
 */
public enum ScalingBehavior {
    ISOMORPHIC,
    ANISOMORPHIC,
    NONE
}
