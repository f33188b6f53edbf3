/*
 * Carries a browse page's grid settings: cells per line, cell aspect ratio, margins, gutter and
 * background, with card templates either embedded in cardTemplates or linked.
 */
package com.adobe.ayv.model.vo;

import java.util.List;

/**
 * The grid a collection's browse page is laid out on. Margins and gutter are dimension strings.
 */
public class LayoutDescriptor extends EntityDescriptor {
    public String layoutType;
    public Integer cellsPerLine;
    public String lateralMargin;
    public String topMargin;
    public String gutter;
    public Float cellAspectRatio;
    public Integer backgroundColor;
    public Boolean useBackgroundImage;

    /** Embedded card templates; null when they are only linked. */
    public List<CardTemplateDescriptor> cardTemplates;
}
