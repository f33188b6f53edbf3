/*
 * Carries a card template's look as plain public fields: the template's own fields plus four
 * nested Serializable value types, where MetadataGroup holds TextFields and TemplateImage and
 * Border stand alone. The maps are declared as HashMap, which is Serializable, so a whole nested
 * value can be written into one column and read back.
 */
package com.adobe.ayv.model.vo;

import com.adobe.ayv.model.CardTemplate;

import java.io.Serializable;
import java.util.HashMap;

/**
 * How a card of the browse page looks: its size in cells, blueprint, borders, margins, padding,
 * image and metadata group. Sizes are dimension strings and colours ARGB ints. The nested types
 * are stored in serialized columns of CardTemplate.
 */
public class CardTemplateDescriptor extends EntityDescriptor {
    /** Size in grid cells. */
    public Integer width;
    /**
     * Height in grid cells, like width.
     */
    public Integer height;
    public CardTemplate.CardBlueprint blueprint;
    public Integer backgroundColor;
    /**
     * Keyed by CardTemplate.Layout; a Layout with no entry has no border supplied.
     */
    public HashMap<CardTemplate.Layout, Border> borders;
    public HashMap<CardTemplate.Layout, String> margins;
    public HashMap<CardTemplate.Layout, String> padding;
    public TemplateImage image;
    public MetadataGroup metadataGroup;

    /** One side's border. */
    public static class Border implements Serializable {
        /**
         * Kept fixed so values already stored still deserialize after compatible field changes;
         * changing a field's type breaks reading them.
         */
        private static final long serialVersionUID = 1L;

        public Integer color;
        public String stroke;
    }

    /** The card image: its size, margins, overlay colour and whether it is shown. */
    public static class TemplateImage implements Serializable {
        private static final long serialVersionUID = 1L;

        public String width;
        public String height;
        public HashMap<CardTemplate.Layout, String> margins;
        public Integer overlayColor;
        public Integer backgroundColor;
        public Boolean isVisible;
    }

    /** One text field of the metadata group and its font. */
    public static class TextField implements Serializable {
        private static final long serialVersionUID = 1L;

        public CardTemplate.TextAlignment align;
        public String width;
        public HashMap<CardTemplate.Layout, String> margins;
        public HashMap<CardTemplate.Layout, String> padding;
        public Integer backgroundColor;
        public String fontFace;
        public Integer fontColor;
        public Float letterSpacing;
        public String fontSize;
        public String addedLineHeight;
    }

    /** The box holding up to three text fields; any field may be null. */
    public static class MetadataGroup implements Serializable {
        private static final long serialVersionUID = 1L;

        public CardTemplate.GroupAlignment align;
        public Integer backgroundColor;
        public String width;
        public String height;
        public HashMap<CardTemplate.Layout, String> margins;
        public HashMap<CardTemplate.Layout, String> padding;
        /**
         * Three separate fields rather than a list, so each keeps its own slot when another is
         * null.
         */
        public TextField field1;
        public TextField field2;
        public TextField field3;
    }
}
