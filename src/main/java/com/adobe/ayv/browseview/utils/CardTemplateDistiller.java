/*
 * Computes a DistilledCardTemplate from a CardTemplate and the cell size of one browse view.
 * distill sizes the whole card first, then its borders, margins and padding, which together give
 * the inner box. The image is sized inside that box, and the metadata group takes what the image
 * leaves, so the image must be distilled before the group. Every dimension string goes through
 * pxOr, which resolves percentages against a reference length and passes anything else to
 * UiUtils.dimensionalStringToPx. The filled destination is marked initialized, and its
 * distillationComplete signal is dispatched at the very end.
 */
package com.adobe.ayv.browseview.utils;

import android.util.DisplayMetrics;

import com.adobe.ayv.model.CardTemplate;
import com.adobe.ayv.model.DistilledCardTemplate;
import com.adobe.ayv.model.vo.CardTemplateDescriptor;
import com.adobe.ayv.utils.UiUtils;

import java.util.Map;

/**
 * Turns a CardTemplate into pixel values for one browse view size. Dimension strings are read
 * with UiUtils.dimensionalStringToPx, or as a percentage ("50%") of the box they sit in.
 */
public class CardTemplateDistiller {

    private CardTemplateDistiller() {
    }

    /**
     * Fills destination, marks it initialized and dispatches its distillationComplete.
     *
     * @param containerWidth  the width of one grid cell
     * @param containerHeight the height of one grid cell
     * @param columnPadding   the browse view's lateral margin; cards lie inside it, so it does not
     *                        enter their size
     * @param rowPadding      the gutter between cells, in both directions
     * @param columns         the number of columns; a template is never wider than that
     */
    public static void distill(DistilledCardTemplate destination, CardTemplate template, int containerWidth,
                               int containerHeight, int columnPadding, int rowPadding, int columns,
                               DisplayMetrics metrics) {
        // The width in cells is clamped to 1..columns, and columns itself counts as at least 1. A
        // template 4 cells wide on 3 columns becomes 3 cells, and 0 or a negative width becomes 1.
        int cellsWide = Math.max(1, Math.min(template.getWidth(), Math.max(1, columns)));
        int cellsHigh = Math.max(1, template.getHeight());

        // A card spans its cells and the gutters between them.
        destination.width = cellsWide * containerWidth + (cellsWide - 1) * rowPadding;
        // For example, a card 2 cells high, with 100 px cells and a 10 px gutter, is 2 * 100 + 1 *
        // 10 = 210 px high.
        destination.height = cellsHigh * containerHeight + (cellsHigh - 1) * rowPadding;
        // A missing blueprint falls back to IMAGE_ON_TOP, so the blueprint switches below and in
        // the view always have a value to test.
        destination.blueprint = template.getBlueprint() != null ? template.getBlueprint() : CardTemplate.CardBlueprint.IMAGE_ON_TOP;
        destination.backgroundColor = template.getBackgroundColor();

        // Borders are resolved before the inner box is computed, because their strokes are
        // subtracted from the card size together with margins and padding.
        destination.borderTop = border(template, CardTemplate.Layout.TOP, metrics);
        destination.borderLeft = border(template, CardTemplate.Layout.LEFT, metrics);
        destination.borderRight = border(template, CardTemplate.Layout.RIGHT, metrics);
        destination.borderBottom = border(template, CardTemplate.Layout.BOTTOM, metrics);

        // Vertical margins take percentages of the card height and horizontal ones of its width.
        // They therefore depend on width and height being assigned above.
        destination.marginTop = px(margin(template, CardTemplate.Layout.TOP), destination.height, metrics);
        destination.marginLeft = px(margin(template, CardTemplate.Layout.LEFT), destination.width, metrics);
        destination.marginRight = px(margin(template, CardTemplate.Layout.RIGHT), destination.width, metrics);
        destination.marginBottom = px(margin(template, CardTemplate.Layout.BOTTOM), destination.height, metrics);

        // Padding follows the same percentage rule as the margins: vertical of the card height,
        // horizontal of its width.
        destination.paddingTop = px(padding(template, CardTemplate.Layout.TOP), destination.height, metrics);
        destination.paddingLeft = px(padding(template, CardTemplate.Layout.LEFT), destination.width, metrics);
        destination.paddingRight = px(padding(template, CardTemplate.Layout.RIGHT), destination.width, metrics);
        destination.paddingBottom = px(padding(template, CardTemplate.Layout.BOTTOM), destination.height, metrics);

        // The inner box is what remains after margins, border strokes and padding on both sides,
        // floored at 0. For example, width 210 with margins 5+5, strokes 1+1 and padding 4+4
        // leaves 210 - 10 - 2 - 8 = 190.
        destination.internalWidth = Math.max(0, destination.width - destination.marginLeft - destination.marginRight
                - destination.borderLeft.stroke - destination.borderRight.stroke
                - destination.paddingLeft - destination.paddingRight);
        destination.internalHeight = Math.max(0, destination.height - destination.marginTop - destination.marginBottom
                - destination.borderTop.stroke - destination.borderBottom.stroke
                - destination.paddingTop - destination.paddingBottom);

        // The order matters here: distillMetadataGroup reads destination.image to learn how much
        // room the image takes.
        destination.image = distillImage(template.getImage(), destination, metrics);
        destination.metadataGroup = distillMetadataGroup(template.getMetadataGroup(), destination, metrics);

        // initialized is set only after every field is filled, and the dispatch comes after it. A
        // handler that checks initialized therefore finds a complete template.
        destination.initialized = true;
        destination.distillationComplete.dispatch(null);
    }

    /**
     * Without an own size the image takes the whole inner box for a full image, half of it beside
     * or above the metadata, and nothing for a metadata-only card.
     */
    private static DistilledCardTemplate.DistilledTemplateImage distillImage(CardTemplateDescriptor.TemplateImage image,
                                                                            DistilledCardTemplate card,
                                                                            DisplayMetrics metrics) {
        DistilledCardTemplate.DistilledTemplateImage distilled = new DistilledCardTemplate.DistilledTemplateImage();
        int defaultWidth = card.internalWidth;
        int defaultHeight = card.internalHeight;
        // The default size depends on the blueprint, and integer division rounds it down. For
        // example, an inner height of 191 gives a 95 px default image on IMAGE_ON_TOP.
        switch (card.blueprint) {
            case IMAGE_ON_TOP:
                defaultHeight = card.internalHeight / 2;
                break;
            case IMAGE_ON_LEFT:
            case IMAGE_ON_RIGHT:
                defaultWidth = card.internalWidth / 2;
                break;
            case METADATA_ONLY:
                defaultWidth = 0;
                defaultHeight = 0;
                break;
            default:
                break;
        }

        // Visibility starts from the blueprint. The image's own isVisible, applied below, can only
        // hide the image further and can never show it on a METADATA_ONLY card.
        distilled.isVisible = card.blueprint != CardTemplate.CardBlueprint.METADATA_ONLY;
        if (image != null) {
            Map<CardTemplate.Layout, String> margins = image.margins;
            // Image margins take percentages of the inner box, not of the whole card.
            distilled.top = px(get(margins, CardTemplate.Layout.TOP), card.internalHeight, metrics);
            distilled.left = px(get(margins, CardTemplate.Layout.LEFT), card.internalWidth, metrics);
            distilled.right = px(get(margins, CardTemplate.Layout.RIGHT), card.internalWidth, metrics);
            distilled.bottom = px(get(margins, CardTemplate.Layout.BOTTOM), card.internalHeight, metrics);
            // A width that is given wins. Otherwise the width is the default less the left and
            // right margins: on IMAGE_ON_LEFT, an inner width of 190 with margins 5+5 gives 190 /
            // 2 - 10 = 85 px.
            distilled.width = pxOr(image.width, card.internalWidth, defaultWidth - distilled.left - distilled.right, metrics);
            distilled.height = pxOr(image.height, card.internalHeight, defaultHeight - distilled.top - distilled.bottom, metrics);
            // Absent colours become 0, and the view shows no overlay for a colour of 0.
            distilled.overlayColor = image.overlayColor != null ? image.overlayColor : 0;
            distilled.backgroundColor = image.backgroundColor != null ? image.backgroundColor : 0;
            if (image.isVisible != null) {
                distilled.isVisible = distilled.isVisible && image.isVisible;
            }
        } else {
            distilled.width = defaultWidth;
            distilled.height = defaultHeight;
        }
        // Whatever its source, the final size is clamped to 0..inner box. A percentage over 100,
        // or margins larger than the default, can neither overflow the card nor go negative.
        distilled.width = Math.max(0, Math.min(distilled.width, card.internalWidth));
        distilled.height = Math.max(0, Math.min(distilled.height, card.internalHeight));
        return distilled;
    }

    /**
     * Without an own size the group takes what the image leaves of the inner box (all of it over
     * a full image).
     */
    private static DistilledCardTemplate.DistilledMetadataGroup distillMetadataGroup(CardTemplateDescriptor.MetadataGroup group,
                                                                                    DistilledCardTemplate card,
                                                                                    DisplayMetrics metrics) {
        DistilledCardTemplate.DistilledMetadataGroup distilled = new DistilledCardTemplate.DistilledMetadataGroup();
        DistilledCardTemplate.DistilledTemplateImage image = card.image;
        // The image's footprint includes its margins and counts only when the image is visible. A
        // hidden image leaves the group the whole inner box.
        int imageWidth = image.isVisible ? image.width + image.left + image.right : 0;
        int imageHeight = image.isVisible ? image.height + image.top + image.bottom : 0;

        int defaultWidth = card.internalWidth;
        int defaultHeight = card.internalHeight;
        // For example, with an inner height of 190 and a visible image 95 px high with zero
        // margins, IMAGE_ON_TOP leaves the group 190 - 95 = 95 px.
        switch (card.blueprint) {
            case IMAGE_ON_TOP:
                defaultHeight = card.internalHeight - imageHeight;
                break;
            case IMAGE_ON_LEFT:
            case IMAGE_ON_RIGHT:
                defaultWidth = card.internalWidth - imageWidth;
                break;
            default:
                break;
        }

        // TOP is the alignment when there is no group, or when the group names no alignment.
        distilled.align = CardTemplate.GroupAlignment.TOP;
        if (group != null) {
            distilled.align = group.align != null ? group.align : distilled.align;
            distilled.backgroundColor = group.backgroundColor != null ? group.backgroundColor : 0;
            // Group margins and padding take percentages of the group's default area, not of the
            // inner box.
            distilled.top = px(get(group.margins, CardTemplate.Layout.TOP), defaultHeight, metrics);
            distilled.left = px(get(group.margins, CardTemplate.Layout.LEFT), defaultWidth, metrics);
            distilled.right = px(get(group.margins, CardTemplate.Layout.RIGHT), defaultWidth, metrics);
            distilled.bottom = px(get(group.margins, CardTemplate.Layout.BOTTOM), defaultHeight, metrics);
            distilled.paddingTop = px(get(group.padding, CardTemplate.Layout.TOP), defaultHeight, metrics);
            distilled.paddingLeft = px(get(group.padding, CardTemplate.Layout.LEFT), defaultWidth, metrics);
            distilled.paddingRight = px(get(group.padding, CardTemplate.Layout.RIGHT), defaultWidth, metrics);
            distilled.paddingBottom = px(get(group.padding, CardTemplate.Layout.BOTTOM), defaultHeight, metrics);
            // An explicit width or height is used as it is and may exceed the area. The view later
            // bounds it by the area left after the group margins.
            distilled.width = pxOr(group.width, defaultWidth, defaultWidth - distilled.left - distilled.right, metrics);
            distilled.height = pxOr(group.height, defaultHeight, defaultHeight - distilled.top - distilled.bottom, metrics);

            // The fields are sized against the group's width inside its padding, floored at 0.
            int innerWidth = Math.max(0, distilled.width - distilled.paddingLeft - distilled.paddingRight);
            // An absent field comes back null, and the view then hides the matching TextView.
            distilled.field1 = distillTextField(group.field1, innerWidth, metrics);
            distilled.field2 = distillTextField(group.field2, innerWidth, metrics);
            distilled.field3 = distillTextField(group.field3, innerWidth, metrics);
        } else {
            distilled.width = defaultWidth;
            distilled.height = defaultHeight;
        }
        // Only negative sizes are clamped here; unlike the image size, there is no upper bound.
        distilled.width = Math.max(0, distilled.width);
        distilled.height = Math.max(0, distilled.height);
        return distilled;
    }

    /**
     * Resolves one text field against the group's inner width. Every margin and padding
     * percentage, the vertical ones included, is a percentage of that width. An absent field
     * returns null.
     */
    private static DistilledCardTemplate.DistilledTextField distillTextField(CardTemplateDescriptor.TextField field,
                                                                            int groupWidth, DisplayMetrics metrics) {
        if (field == null) {
            return null;
        }
        DistilledCardTemplate.DistilledTextField distilled = new DistilledCardTemplate.DistilledTextField();
        distilled.align = field.align != null ? field.align : CardTemplate.TextAlignment.LEFT;
        distilled.marginTop = px(get(field.margins, CardTemplate.Layout.TOP), groupWidth, metrics);
        distilled.marginLeft = px(get(field.margins, CardTemplate.Layout.LEFT), groupWidth, metrics);
        distilled.marginRight = px(get(field.margins, CardTemplate.Layout.RIGHT), groupWidth, metrics);
        distilled.marginBottom = px(get(field.margins, CardTemplate.Layout.BOTTOM), groupWidth, metrics);
        distilled.paddingTop = px(get(field.padding, CardTemplate.Layout.TOP), groupWidth, metrics);
        distilled.paddingLeft = px(get(field.padding, CardTemplate.Layout.LEFT), groupWidth, metrics);
        distilled.paddingRight = px(get(field.padding, CardTemplate.Layout.RIGHT), groupWidth, metrics);
        distilled.paddingBottom = px(get(field.padding, CardTemplate.Layout.BOTTOM), groupWidth, metrics);
        distilled.width = pxOr(field.width, groupWidth, groupWidth - distilled.marginLeft - distilled.marginRight, metrics);
        distilled.backgroundColor = field.backgroundColor != null ? field.backgroundColor : 0;
        distilled.fontFace = field.fontFace;
        // An absent font colour becomes opaque black rather than 0, which as an Android colour int
        // would be fully transparent.
        distilled.fontColor = field.fontColor != null ? field.fontColor : 0xFF000000;
        distilled.letterSpacing = field.letterSpacing != null ? field.letterSpacing : 0f;
        // font sizes are scaled like text (sp) unless they name a unit
        distilled.fontSize = field.fontSize != null && field.fontSize.trim().matches("[0-9.]+")
                ? UiUtils.dimensionalStringToPx(field.fontSize.trim() + "sp", 0, metrics)
                : px(field.fontSize, 0, metrics);
        // A font size that is absent, unreadable or resolves to zero or less falls back to 14sp.
        if (distilled.fontSize <= 0) {
            distilled.fontSize = UiUtils.dimensionalStringToPx("14sp", 14, metrics);
        }
        // A percentage line height is a share of the font size in pixels. For example, 50% of a 28
        // px font adds 14 px between lines.
        distilled.addedLineHeight = px(field.addedLineHeight, distilled.fontSize, metrics);
        return distilled;
    }

    /**
     * Always returns a new DistilledBorder, never null, so callers can read stroke without a
     * check. An undefined side leaves the border as constructed.
     */
    private static DistilledCardTemplate.DistilledBorder border(CardTemplate template, CardTemplate.Layout side,
                                                                DisplayMetrics metrics) {
        DistilledCardTemplate.DistilledBorder distilled = new DistilledCardTemplate.DistilledBorder();
        CardTemplateDescriptor.Border border = null;
        try {
            border = template.getBorder(side);
        } catch (NullPointerException e) {
            // the template has no borders at all
        }
        if (border != null) {
            distilled.color = border.color != null ? border.color : 0;
            // The reference is 0, so a stroke given as a percentage resolves to 0. Only absolute
            // units produce a stroke.
            distilled.stroke = px(border.stroke, 0, metrics);
        }
        return distilled;
    }

    /**
     * Works like the border lookup: a template that throws here for lack of margins yields null,
     * which px turns into 0.
     */
    private static String margin(CardTemplate template, CardTemplate.Layout side) {
        try {
            return template.getMargin(side);
        } catch (NullPointerException e) {
            // the template has no margins at all
            return null;
        }
    }

    private static String padding(CardTemplate template, CardTemplate.Layout side) {
        try {
            return template.getPadding(side);
        } catch (NullPointerException e) {
            // the template has no padding at all
            return null;
        }
    }

    /**
     * A null map stands for no value on any side.
     */
    private static String get(Map<CardTemplate.Layout, String> values, CardTemplate.Layout side) {
        return values != null ? values.get(side) : null;
    }

    /**
     * A dimension in pixels, 0 when absent or unreadable; a percentage is of reference.
     */
    private static int px(String value, int reference, DisplayMetrics metrics) {
        return pxOr(value, reference, 0, metrics);
    }

    /**
     * Resolves value to pixels. Null gives defaultPx; "n%" gives n percent of reference, rounded
     * to the nearest pixel; anything else goes to UiUtils.dimensionalStringToPx with defaultPx as
     * its fallback. For example, "12.5%" of 200 gives round(25.0) = 25.
     */
    private static int pxOr(String value, int reference, int defaultPx, DisplayMetrics metrics) {
        if (value == null) {
            return defaultPx;
        }
        String trimmed = value.trim();
        if (trimmed.endsWith("%")) {
            try {
                return Math.round(Float.parseFloat(trimmed.substring(0, trimmed.length() - 1).trim()) * reference / 100f);
            } catch (NumberFormatException e) {
                return defaultPx;
            }
        }
        return UiUtils.dimensionalStringToPx(trimmed, defaultPx, metrics);
    }
}
