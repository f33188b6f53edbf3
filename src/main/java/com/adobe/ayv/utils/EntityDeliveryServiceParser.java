/*
 * Turns delivery service JSON into descriptor objects. Each public parse method reads one document
 * through readRoot and hands the root object to a to* builder. The builders share the entity
 * fields through fillEntity and the content fields through fillContent, and they call one another
 * for embedded elements, layouts and card templates, so nesting follows the document's shape.
 * Scalar helpers return null for absent or JSON-null keys, so unset descriptor fields stay null.
 * Malformed dates, colours and side names abort the whole parse with
 * EntityDeliveryServiceParserException. The only state is the mapper, which is created once.
 */
package com.adobe.ayv.utils;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.CardTemplate;
import com.adobe.ayv.model.enums.AccessState;
import com.adobe.ayv.model.vo.ArticleDescriptor;
import com.adobe.ayv.model.vo.BannerDescriptor;
import com.adobe.ayv.model.vo.CardTemplateDescriptor;
import com.adobe.ayv.model.vo.CollectionDescriptor;
import com.adobe.ayv.model.vo.ContentDescriptor;
import com.adobe.ayv.model.vo.DownSamplesLinkDescriptor;
import com.adobe.ayv.model.vo.ElementsDescriptor;
import com.adobe.ayv.model.vo.EntityDescriptor;
import com.adobe.ayv.model.vo.LayoutDescriptor;
import com.adobe.ayv.model.vo.LinkDescriptor;
import com.adobe.ayv.model.vo.PublicationDescriptor;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads the JSON documents of the entity delivery service into model.vo descriptors. The JSON keys
 * are the descriptor field names. Links are an object of relation name to link object
 * ({"href": .., further attributes..}); a "cardTemplates" relation is an array of link objects.
 * Dates are ISO-8601 strings (or epoch milliseconds), colours "#RRGGBB"/"#AARRGGBB" strings (or
 * ints). An entity document without isShell is a full entity, not a shell.
 */
@Singleton
public class EntityDeliveryServiceParser {

    /**
     * Used both to read whole documents into trees and to convert single date nodes, so both
     * follow the same Jackson configuration.
     */
    private final ObjectMapper _mapper;

    @Inject
    public EntityDeliveryServiceParser(JsonFactory jsonFactory) {
        // Wrapping the injected JsonFactory means any parser settings made on that factory apply
        // to every document read here.
        _mapper = new ObjectMapper(jsonFactory);
    }

    public PublicationDescriptor parsePublication(InputStream input) throws EntityDeliveryServiceParserException {
        // A publication gets entity fields only; unlike collections and articles, no
        // title-and-abstract content fields are filled apart from title itself.
        JsonNode node = readRoot(input);
        PublicationDescriptor desc = new PublicationDescriptor();
        fillEntity(node, desc);
        desc.title = text(node, "title");
        desc.socialSharingEnabled = bool(node, "socialSharingEnabled");
        // Never null: Publication looks the embedded keys up whenever no top-level link matches.
        desc.topLevelContent = new HashMap<String, CollectionDescriptor>();
        // Only values that are JSON objects are parsed, so a document with just
        // topLevelPhoneContent gives a one-entry map under that key, and one with none of the
        // three gives an empty map.
        for (String key : new String[] { "topLevelContent", "topLevelTabletContent", "topLevelPhoneContent" }) {
            if (node.path(key).isObject()) {
                desc.topLevelContent.put(key, toCollection(node.get(key)));
            }
        }
        return desc;
    }

    /**
     * The parse methods differ only in the builder they call; all of them reject unreadable or
     * non-object input in readRoot before building anything.
     */
    public CollectionDescriptor parseCollection(InputStream input) throws EntityDeliveryServiceParserException {
        return toCollection(readRoot(input));
    }

    public ElementsDescriptor parseElements(InputStream input) throws EntityDeliveryServiceParserException {
        return toElements(readRoot(input));
    }

    public LayoutDescriptor parseLayout(InputStream input) throws EntityDeliveryServiceParserException {
        return toLayout(readRoot(input));
    }

    public CardTemplateDescriptor parseCardTemplate(InputStream input) throws EntityDeliveryServiceParserException {
        return toCardTemplate(readRoot(input));
    }

    public ArticleDescriptor parseArticle(InputStream input) throws EntityDeliveryServiceParserException {
        return toArticle(readRoot(input));
    }

    public BannerDescriptor parseBanner(InputStream input) throws EntityDeliveryServiceParserException {
        return toBanner(readRoot(input));
    }

    /**
     * Builds a shell layout from a collection's layout link: the link href is both the id and the
     * self and latestVersion link, entityId and name come from the link's entityId and entityName.
     */
    public LayoutDescriptor linkToLayoutDescriptor(LinkDescriptor link) {
        // The layout gets only the shell fields, so layoutType, cellsPerLine and the other layout
        // values remain null until a full document is parsed.
        LayoutDescriptor desc = new LayoutDescriptor();
        fillShell(desc, link);
        return desc;
    }

    // ---- documents ----

    private CollectionDescriptor toCollection(JsonNode node) throws EntityDeliveryServiceParserException {
        CollectionDescriptor desc = new CollectionDescriptor();
        // Content fields are filled first, so the collection-specific fields below are layered on
        // top of the shared entity and content values.
        fillContent(node, desc);
        desc.openTo = text(node, "openTo");
        desc.readingPosition = text(node, "readingPosition");
        desc.horizontalNavigation = bool(node, "horizontalNavigation");
        // Embedded elements and layout are parsed only when they are objects; otherwise these
        // fields are left null and only the links describe them.
        if (node.path("elements").isObject()) {
            desc.elements = toElements(node.get("elements"));
        }
        if (node.path("layout").isObject()) {
            desc.layout = toLayout(node.get("layout"));
        }
        // cardTemplates ends up null when the key is absent and as an empty list when the array is
        // empty, so callers can tell the two cases apart.
        desc.cardTemplates = cardTemplates(node.path("cardTemplates"));
        return desc;
    }

    private ElementsDescriptor toElements(JsonNode node) throws EntityDeliveryServiceParserException {
        ElementsDescriptor desc = new ElementsDescriptor();
        // The list is created before the loop, so a page without elements yields an empty list and
        // never null.
        desc.elements = new ArrayList<ContentDescriptor>();
        // path returns a missing node for an absent key, and iterating it yields nothing, so no
        // elements key needs no separate check.
        for (JsonNode element : node.path("elements")) {
            // The element's kind comes from its entityType; unknown kinds are left out.
            String type = text(element, "entityType");
            if ("article".equals(type)) {
                desc.elements.add(toArticle(element));
            } else if ("view".equals(type) || "collection".equals(type)) {
                desc.elements.add(toCollection(element));
            } else if ("banner".equals(type)) {
                desc.elements.add(toBanner(element));
            } else {
                // A missing entityType reaches this branch too and is logged as null; skipped
                // elements are not counted in the list.
                DpsLog.w(DpsLogCategory.PARSING, "Skipping element of unknown entityType: %s", type);
            }
        }
        // Taken as sent and never derived from the list, so it can differ from elements.size()
        // when elements were skipped or the document holds only part of them.
        desc.totalNumberOfItems = integer(node, "totalNumberOfItems");
        desc.links = links(node.path("links"));
        return desc;
    }

    private ArticleDescriptor toArticle(JsonNode node) throws EntityDeliveryServiceParserException {
        ArticleDescriptor desc = new ArticleDescriptor();
        fillContent(node, desc);
        // The raw string goes to AccessState.parse as it is, including null when the key is
        // absent.
        desc.accessState = AccessState.parse(text(node, "accessState"));
        desc.hideFromBrowsePage = bool(node, "hideFromBrowsePage");
        desc.isMigrated = bool(node, "isMigrated");
        return desc;
    }

    private BannerDescriptor toBanner(JsonNode node) throws EntityDeliveryServiceParserException {
        BannerDescriptor desc = new BannerDescriptor();
        fillContent(node, desc);
        desc.tapAction = text(node, "tapAction");
        desc.webLinkUrl = text(node, "webLinkUrl");
        return desc;
    }

    private LayoutDescriptor toLayout(JsonNode node) throws EntityDeliveryServiceParserException {
        LayoutDescriptor desc = new LayoutDescriptor();
        fillEntity(node, desc);
        desc.layoutType = text(node, "layoutType");
        // integer() uses asInt, so a numeric string such as "3" is read as 3 and a fractional 3.7
        // as 3.
        desc.cellsPerLine = integer(node, "cellsPerLine");
        desc.lateralMargin = text(node, "lateralMargin");
        desc.topMargin = text(node, "topMargin");
        desc.gutter = text(node, "gutter");
        // Only a JSON number is accepted: a string "1.5" leaves the ratio null instead of failing
        // the parse.
        desc.cellAspectRatio = node.path("cellAspectRatio").isNumber() ? node.get("cellAspectRatio").floatValue() : null;
        // Colours go through color(), which throws on malformed text, so a bad layout colour fails
        // the whole document.
        desc.backgroundColor = color(node, "backgroundColor");
        desc.useBackgroundImage = bool(node, "useBackgroundImage");
        desc.cardTemplates = cardTemplates(node.path("cardTemplates"));
        return desc;
    }

    private CardTemplateDescriptor toCardTemplate(JsonNode node) throws EntityDeliveryServiceParserException {
        CardTemplateDescriptor desc = new CardTemplateDescriptor();
        fillEntity(node, desc);
        desc.width = integer(node, "width");
        desc.height = integer(node, "height");
        String blueprint = text(node, "blueprint");
        // parse is called only when the key is present, so an absent blueprint stays null without
        // reaching CardBlueprint.parse.
        desc.blueprint = blueprint == null ? null : CardTemplate.CardBlueprint.parse(blueprint);
        desc.backgroundColor = color(node, "backgroundColor");
        if (node.path("borders").isObject()) {
            desc.borders = new HashMap<CardTemplate.Layout, CardTemplateDescriptor.Border>();
            // Each border key goes through side(), so "Left" and "LEFT" both map to the same side,
            // and an unknown name such as "middle" aborts the parse.
            for (Iterator<Map.Entry<String, JsonNode>> it = node.get("borders").fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> side = it.next();
                CardTemplateDescriptor.Border border = new CardTemplateDescriptor.Border();
                border.color = color(side.getValue(), "color");
                border.stroke = text(side.getValue(), "stroke");
                desc.borders.put(side(side.getKey()), border);
            }
        }
        // margins and padding stay null when absent, and their values are kept as text to be
        // interpreted later.
        desc.margins = sides(node.path("margins"));
        desc.padding = sides(node.path("padding"));
        // path never returns null, so a missing or non-object image leaves desc.image null instead
        // of creating an empty image.
        JsonNode image = node.path("image");
        if (image.isObject()) {
            desc.image = new CardTemplateDescriptor.TemplateImage();
            desc.image.width = text(image, "width");
            desc.image.height = text(image, "height");
            desc.image.margins = sides(image.path("margins"));
            desc.image.overlayColor = color(image, "overlayColor");
            desc.image.backgroundColor = color(image, "backgroundColor");
            desc.image.isVisible = bool(image, "isVisible");
        }
        JsonNode group = node.path("metadataGroup");
        // The metadata group is built into a local variable and assigned at the end, so a failing
        // colour or side inside it leaves desc.metadataGroup unset, although the exception ends
        // the parse anyway.
        if (group.isObject()) {
            CardTemplateDescriptor.MetadataGroup metadataGroup = new CardTemplateDescriptor.MetadataGroup();
            String align = text(group, "align");
            metadataGroup.align = align == null ? null : CardTemplate.GroupAlignment.parse(align);
            metadataGroup.backgroundColor = color(group, "backgroundColor");
            metadataGroup.width = text(group, "width");
            metadataGroup.height = text(group, "height");
            metadataGroup.margins = sides(group.path("margins"));
            metadataGroup.padding = sides(group.path("padding"));
            // Each of the three fields is optional on its own; textField returns null for any that
            // is not an object.
            metadataGroup.field1 = textField(group.path("field1"));
            metadataGroup.field2 = textField(group.path("field2"));
            metadataGroup.field3 = textField(group.path("field3"));
            desc.metadataGroup = metadataGroup;
        }
        return desc;
    }

    private CardTemplateDescriptor.TextField textField(JsonNode node) throws EntityDeliveryServiceParserException {
        // A non-object value, including a missing one, returns null before any field is read.
        if (!node.isObject()) {
            return null;
        }
        CardTemplateDescriptor.TextField field = new CardTemplateDescriptor.TextField();
        String align = text(node, "align");
        // As with blueprint, TextAlignment.parse only ever receives a non-null string.
        field.align = align == null ? null : CardTemplate.TextAlignment.parse(align);
        field.width = text(node, "width");
        field.margins = sides(node.path("margins"));
        field.padding = sides(node.path("padding"));
        field.backgroundColor = color(node, "backgroundColor");
        field.fontFace = text(node, "fontFace");
        field.fontColor = color(node, "fontColor");
        // As with cellAspectRatio, only JSON numbers are read, so a textual spacing becomes null.
        field.letterSpacing = node.path("letterSpacing").isNumber() ? node.get("letterSpacing").floatValue() : null;
        field.fontSize = text(node, "fontSize");
        field.addedLineHeight = text(node, "addedLineHeight");
        return field;
    }

    /** Embedded card templates, or null when the array is absent. */
    private List<CardTemplateDescriptor> cardTemplates(JsonNode array) throws EntityDeliveryServiceParserException {
        if (!array.isArray()) {
            return null;
        }
        List<CardTemplateDescriptor> templates = new ArrayList<CardTemplateDescriptor>();
        for (JsonNode template : array) {
            // Items here are full templates built by toCardTemplate, unlike array relations in
            // links(), which only become shells.
            templates.add(toCardTemplate(template));
        }
        return templates;
    }

    // ---- shared parts ----

    private JsonNode readRoot(InputStream input) throws EntityDeliveryServiceParserException {
        JsonNode root;
        try {
            // Any IOException from reading, including a JSON syntax error, is wrapped so callers
            // handle a single exception type.
            root = _mapper.readTree(input);
        } catch (IOException e) {
            throw new EntityDeliveryServiceParserException("Unreadable delivery service document", e);
        }
        // Builders call get and fields on the root, so only an object is let through; a top-level
        // array, a scalar or an empty document ends here.
        if (root == null || !root.isObject()) {
            throw new EntityDeliveryServiceParserException("A delivery service document must be a JSON object");
        }
        return root;
    }

    private void fillEntity(JsonNode node, EntityDescriptor desc) throws EntityDeliveryServiceParserException {
        desc.selfHref = text(node, "selfHref");
        desc.entityId = text(node, "entityId");
        desc.publicationId = text(node, "publicationId");
        desc.name = text(node, "name");
        desc.version = text(node, "version");
        // Dates use date(), which throws on a bad value, whereas the text and flag fields around
        // it only fall back to null.
        desc.published = date(node, "published");
        desc.created = date(node, "created");
        desc.modified = date(node, "modified");
        Boolean isShell = bool(node, "isShell");
        // Unboxed here so that isShell is never null: a missing or JSON-null key gives FALSE,
        // while a string "true" still gives TRUE through asBoolean.
        desc.isShell = isShell != null ? isShell : Boolean.FALSE;
        // links() returns an empty map for a missing links key, so desc.links is never null after
        // this call.
        desc.links = links(node.path("links"));
    }

    private void fillContent(JsonNode node, ContentDescriptor desc) throws EntityDeliveryServiceParserException {
        fillEntity(node, desc);
        desc.title = text(node, "title");
        desc.shortTitle = text(node, "shortTitle");
        desc.longAbstract = text(node, "longAbstract");
        desc.shortAbstract = text(node, "shortAbstract");
        desc.category = text(node, "category");
        desc.department = text(node, "department");
        desc.author = text(node, "author");
        desc.authorUrl = text(node, "authorUrl");
        // isAd stays null when absent, unlike isShell, which has a default.
        desc.isAd = bool(node, "isAd");
        desc.sortValue = text(node, "sortValue");
        // productIds stays null when the key is absent; an empty array gives an empty list, and
        // each item is taken as text, so a number 42 becomes "42".
        if (node.path("productIds").isArray()) {
            desc.productIds = new ArrayList<String>();
            for (JsonNode productId : node.get("productIds")) {
                desc.productIds.add(productId.asText());
            }
        }
    }

    /** Never null, so callers can look relations up without a check. */
    private Map<String, LinkDescriptor> links(JsonNode node) {
        Map<String, LinkDescriptor> links = new HashMap<String, LinkDescriptor>();
        // A missing or non-object node yields no fields, so the result is then an empty map;
        // values that are neither arrays nor objects, such as a bare string, are dropped.
        for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> entry = it.next();
            // Any array relation is treated this way, not only cardTemplates. For example,
            // "cardTemplates": [{"href": "a", "entityId": "x"}] gives a link named cardTemplates
            // with a null href, whose otherData maps "cardTemplates" to one shell with selfHref
            // "a" and entityId "x".
            if (entry.getValue().isArray()) {
                // A list of card template links becomes one link whose otherData holds the shells.
                LinkDescriptor list = new LinkDescriptor();
                list.name = entry.getKey();
                list.otherData = new HashMap<String, Object>();
                List<CardTemplateDescriptor> shells = new ArrayList<CardTemplateDescriptor>();
                for (JsonNode item : entry.getValue()) {
                    CardTemplateDescriptor shell = new CardTemplateDescriptor();
                    // Each item is converted with the relation's own name, so every shell's self
                    // link carries that name as well.
                    fillShell(shell, link(entry.getKey(), item));
                    shells.add(shell);
                }
                list.otherData.put(entry.getKey(), shells);
                links.put(entry.getKey(), list);
            } else if (entry.getValue().isObject()) {
                links.put(entry.getKey(), link(entry.getKey(), entry.getValue()));
            }
        }
        return links;
    }

    private LinkDescriptor link(String name, JsonNode node) {
        LinkDescriptor link = new LinkDescriptor();
        link.name = name;
        link.href = text(node, "href");
        // otherData is always created, so fillShell and other readers see an empty map rather than
        // null when a link has no extra attributes.
        link.otherData = new HashMap<String, Object>();
        for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> entry = it.next();
            // Each key of the downSamples object becomes an Integer key and its value becomes
            // text, so {"downSamples": {"2": "u"}} gives the map {2: "u"}.
            if ("downSamples".equals(entry.getKey())) {
                link.downSamplesDescriptor = new DownSamplesLinkDescriptor();
                link.downSamplesDescriptor.downSamples = new HashMap<Integer, String>();
                for (Iterator<Map.Entry<String, JsonNode>> ds = entry.getValue().fields(); ds.hasNext(); ) {
                    Map.Entry<String, JsonNode> downSample = ds.next();
                    link.downSamplesDescriptor.downSamples.put(Integer.valueOf(downSample.getKey()), downSample.getValue().asText());
                }
            } else if (!"href".equals(entry.getKey()) && entry.getValue().isValueNode()) {
                // Attributes are kept as strings (width and height are read back with parseInt).
                link.otherData.put(entry.getKey(), entry.getValue().asText());
            }
        }
        return link;
    }

    /** A shell entity known only from a link to it. */
    private static void fillShell(EntityDescriptor desc, LinkDescriptor link) {
        desc.selfHref = link.href;
        // The casts hold for links built by link(), which stores every kept attribute as a string.
        desc.name = link.otherData == null ? null : (String) link.otherData.get("entityName");
        desc.entityId = link.otherData == null ? null : (String) link.otherData.get("entityId");
        desc.links = new HashMap<String, LinkDescriptor>();
        // Both keys point to the same LinkDescriptor object, so a change made through one is
        // visible through the other.
        desc.links.put("self", link);
        desc.links.put("latestVersion", link);
        // Only the link-derived fields are set; version, dates and publicationId stay null on a
        // shell.
        desc.isShell = true;
    }

    /** Keys are the sides left, right, top and bottom. */
    private HashMap<CardTemplate.Layout, String> sides(JsonNode node) throws EntityDeliveryServiceParserException {
        // A missing or non-object node gives null rather than an empty map, matching the other
        // optional parts of a template.
        if (!node.isObject()) {
            return null;
        }
        HashMap<CardTemplate.Layout, String> sides = new HashMap<CardTemplate.Layout, String>();
        for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> entry = it.next();
            // Values are stored as text, so a number 8 becomes "8", and a later duplicate side
            // name replaces an earlier one in the map.
            sides.put(side(entry.getKey()), entry.getValue().asText());
        }
        return sides;
    }

    private static CardTemplate.Layout side(String name) throws EntityDeliveryServiceParserException {
        try {
            // Locale.US keeps the upper-casing independent of the device locale; under a Turkish
            // default, "right" would become "RİGHT" and match no side.
            return CardTemplate.Layout.valueOf(name.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            throw new EntityDeliveryServiceParserException("Unknown side: " + name, e);
        }
    }

    private static String text(JsonNode node, String key) {
        JsonNode value = node.get(key);
        // asText gives numbers and booleans in their string form, so 12 becomes "12" and true
        // becomes "true".
        return value == null || value.isNull() ? null : value.asText();
    }

    private static Boolean bool(JsonNode node, String key) {
        JsonNode value = node.get(key);
        // asBoolean reads the string "true" as true and a non-zero number as true; any other
        // present value becomes false rather than null.
        return value == null || value.isNull() ? null : value.asBoolean();
    }

    private static Integer integer(JsonNode node, String key) {
        JsonNode value = node.get(key);
        // asInt reads numeric strings such as "12" as 12, truncates 3.7 to 3 and turns non-numeric
        // text into 0, so only absent or null keys give null.
        return value == null || value.isNull() ? null : value.asInt();
    }

    private Date date(JsonNode node, String key) throws EntityDeliveryServiceParserException {
        JsonNode value = node.get(key);
        if (value == null || value.isNull()) {
            return null;
        }
        try {
            // Conversion follows the mapper's Date handling, so numbers are read as epoch
            // milliseconds and strings as ISO-8601 text; unlike the other helpers, a bad value
            // throws instead of becoming null.
            return _mapper.treeToValue(value, Date.class);
        } catch (IOException e) {
            throw new EntityDeliveryServiceParserException("Invalid date in " + key + ": " + value, e);
        }
    }

    private static Integer color(JsonNode node, String key) throws EntityDeliveryServiceParserException {
        JsonNode value = node.get(key);
        if (value == null || value.isNull()) {
            return null;
        }
        if (value.isNumber()) {
            // Numeric colours are taken as is, so an int already in ARGB form passes through
            // unchanged.
            return value.intValue();
        }
        String text = value.asText();
        try {
            if (text.startsWith("#") && (text.length() == 7 || text.length() == 9)) {
                // Parsed as a long because eight hex digits can exceed the int range. For example,
                // "#336699" gives 0x336699, the OR below makes it 0xFF336699, and "#80336699"
                // keeps its own alpha 0x80; the final cast turns both into negative ints.
                long argb = Long.parseLong(text.substring(1), 16);
                // Six digits are opaque.
                return (int) (text.length() == 7 ? argb | 0xFF000000L : argb);
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        // Reached both for text that fails the length or prefix check, such as "red", and for bad
        // hex digits, such as "#GG0000", caught above.
        throw new EntityDeliveryServiceParserException("Invalid colour in " + key + ": " + text);
    }
}
