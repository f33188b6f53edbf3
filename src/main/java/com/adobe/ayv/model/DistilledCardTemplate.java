/*
 * Mutable holder for a card's resolved layout, set through public fields: overall and internal
 * sizes, four borders, margins, padding, colours, an image box and a metadata group with three
 * text-field slots. Nested types only group values, and each nested object is null until some code
 * assigns it. The constructor draws a signal from the statically injected SignalFactory, so static
 * injection must happen before any instance exists.
 */
package com.adobe.ayv.model;

import com.adobe.ayv.signal.SignalFactory;

import javax.inject.Inject;

/**
 * Holds the values of a CardTemplate in a form the front end can use directly.
 */
public class DistilledCardTemplate {
    /**
     * Static so that the no-argument constructor can reach it. It is null until static injection
     * runs, and the constructor would then throw NullPointerException.
     */
    @Inject static SignalFactory _signalFactory;
    
    /**
     * One styled text slot with its own box metrics and font settings.
     */
    public static class DistilledTextField {
        public CardTemplate.TextAlignment align;
        
        public int width;
        
        public int marginTop;
        public int marginLeft;
        public int marginRight;
        public int marginBottom;
        
        public int paddingTop;
        public int paddingLeft;
        public int paddingRight;
        public int paddingBottom;
        
        /**
         * Explicitly starts at 0, as do the other background colours; the remaining int fields
         * also start at 0 by Java default.
         */
        public int backgroundColor = 0;
        public String fontFace;
        public int fontColor;
        public float letterSpacing;
        public int fontSize;
        public int addedLineHeight;
    }
    
    public static class DistilledTemplateImage {
        public int width;
        public int height;
        
        public int top;
        public int left;
        public int right;
        public int bottom;
        
        public int overlayColor;
        public boolean isVisible;
        public int backgroundColor = 0;
    }
    
    /**
     * The group itself has box metrics and padding, but no margins. Any of field1 to field3 may be
     * left null.
     */
    public static class DistilledMetadataGroup {
        public int backgroundColor = 0;
        
        public CardTemplate.GroupAlignment align;
        
        public int width;
        public int height;
        
        public int top;
        public int left;
        public int right;
        public int bottom;
        
        public int paddingTop;
        public int paddingLeft;
        public int paddingRight;
        public int paddingBottom;
        
        public DistilledTextField field1;
        public DistilledTextField field2;
        public DistilledTextField field3;
    }
    
    public static class DistilledBorder {
        public int color;
        public int stroke;
    }
    
    public int width;
    public int height;
    
    public int internalWidth;
    public int internalHeight;
    
    /**
     * Each side is a separate object and can be null, so a card may have borders on some sides
     * only.
     */
    public DistilledBorder borderTop;
    public DistilledBorder borderLeft;
    public DistilledBorder borderRight;
    public DistilledBorder borderBottom;
    
    public int marginTop;
    public int marginLeft;
    public int marginRight;
    public int marginBottom;
    
    public int paddingTop;
    public int paddingLeft;
    public int paddingRight;
    public int paddingBottom;
    
    public int backgroundColor;
    
    public DistilledTemplateImage image;
    
    public DistilledMetadataGroup metadataGroup;
    
    public CardTemplate.CardBlueprint blueprint;
    
    /**
     * Starts false, and nothing in this class changes it.
     */
    public boolean initialized = false;
    
    /**
     * A payload-free signal that listeners can subscribe to. This class creates it but never
     * dispatches it.
     */
    public SignalFactory.SignalImpl<Void> distillationComplete;
    
    public DistilledCardTemplate() {
        // Each template gets its own signal, so listeners attach per instance.
        distillationComplete = _signalFactory.createSignal();
    }
}
