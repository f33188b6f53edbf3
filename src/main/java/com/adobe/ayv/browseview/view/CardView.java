/*
 * A FrameLayout card that binds one CollectionElement to a DistilledCardTemplate and places four
 * children itself: the thumbnail, a colour overlay over it, a vertical column of three text
 * fields, and a full-size transition view on top. bind stores the element, subscribes to the
 * template's distillationComplete and starts the thumbnail load. Until the template is
 * initialized, layout falls back to the image on the top half and the text on the bottom half.
 * onMeasure and onLayout compute the same boxes from the template, and onDraw paints the borders
 * inside the margins. Taps arrive through the gesture listener and end in open, which acts by
 * content type.
 */
package com.adobe.ayv.browseview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.analytics.ArticleEvents;
import com.adobe.ayv.analytics.BannerEvents;
import com.adobe.ayv.analytics.CollectionEvents;
import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.collectionview.controller.LoadAt;
import com.adobe.ayv.collectionview.controller.NavigationController;
import com.adobe.ayv.collectionview.gesture.HasOnGestureListener;
import com.adobe.ayv.collectionview.gesture.OnGestureListener;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.Banner;
import com.adobe.ayv.model.CardTemplate;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.CollectionScrollPosition;
import com.adobe.ayv.model.ContentElement;
import com.adobe.ayv.model.DistilledCardTemplate;
import com.adobe.ayv.model.DynamicSizedImageHref;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.utils.ExternalIntentHandler;
import com.adobe.ayv.utils.concurrent.ThreadUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.IOException;

import javax.inject.Inject;

/**
 * One card of the browse view: the element's thumbnail and its title, abstract and byline, placed
 * and styled by the card's distilled template. A tap opens the element: a collection in a new
 * collection view, an article in the content view of this collection, a banner's link in a
 * browser.
 */
public class CardView extends FrameLayout implements HasOnGestureListener {

    /**
     * Told once the thumbnail has loaded or failed (or there is none).
     */
    public interface CardViewListener {
        /**
         * Called through thumbnailDone, and for the element bound at that moment only. Each bind
         * starts the cycle again for the new element.
         */
        void onThumbnailDone();
    }

    /**
     * These injected services are set by the inject call in the constructor, so nothing may use
     * them before that call.
     */
    @Inject SettingsService _settingsService;
    @Inject ThreadUtils _threadUtils;
    @Inject CollectionEvents _collectionEvents;
    @Inject ArticleEvents _articleEvents;
    @Inject BannerEvents _bannerEvents;
    @Inject ExternalIntentHandler _externalIntentHandler;

    private final ImageView _imageView;
    private final View _imageOverlay;
    private final LinearLayout _metadataView;
    /**
     * Title, abstract and byline, in that order. They are styled by field1, field2 and field3 of
     * the metadata group.
     */
    private final TextView[] _fields = new TextView[3];
    private final View _transitionView;
    /**
     * One paint serves every border side; only its colour changes between rectangles.
     */
    private final Paint _borderPaint = new Paint();

    private CollectionContext _context = null;
    private CollectionElement _parentElement = null;
    private CollectionElement _element = null;
    /**
     * The template may be bound before distillation completes. The box and draw code checks
     * initialized before trusting its sizes.
     */
    private DistilledCardTemplate _template = null;

    /**
     * volatile, so a reader on another thread sees the latest value. Every bind resets it to
     * false.
     */
    private volatile boolean _thumbnailDone = false;
    private CardViewListener _listener = null;

    /**
     * Distillation may complete off the UI thread, so the restyling is posted to the UI thread
     * instead of run in place.
     */
    private final Signal.Handler<Void> _distillationCompleteHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    applyTemplate();
                }
            });
        }
    };

    private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Gesture taps and plain clicks reach the same click listener.
            return performClick();
        }
    };

    public CardView(Context context) {
        super(context);
        // Injection runs before any child is built, so the injected services exist for every later
        // call.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // A FrameLayout skips onDraw by default; clearing the flag lets the borders be painted.
        setWillNotDraw(false);

        _imageView = new ImageView(context);
        // CENTER_CROP fills the image box and cuts the overflow, matching the centerCrop of the
        // thumbnail load.
        _imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(_imageView);

        _imageOverlay = new View(context);
        // The overlay is added after the image so it draws over it, since a FrameLayout draws its
        // children in the order they were added.
        addView(_imageOverlay);

        _metadataView = new LinearLayout(context);
        _metadataView.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < _fields.length; i++) {
            _fields[i] = new TextView(context);
            _metadataView.addView(_fields[i]);
        }
        addView(_metadataView);

        // The shared element of the transition into the opened collection; shown when the card opens
        // it, as a transition skips a shared element that is not visible.
        _transitionView = new View(context);
        _transitionView.setVisibility(View.INVISIBLE);
        // Added last, so it lies over every other child and covers the whole card.
        addView(_transitionView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                open();
            }
        });
    }

    /**
     * Shows the element with the template. The template may still be distilling; the card then
     * takes its look once that is complete.
     *
     * @param parentElement the element of the collection this card belongs to
     */
    public void bind(CollectionContext context, CollectionElement parentElement, CollectionElement element,
                     DistilledCardTemplate template) {
        // The old template must drop the handler. Otherwise a late distillation of a template this
        // card no longer shows would restyle the card.
        if (_template != null) {
            _template.distillationComplete.remove(_distillationCompleteHandler);
        }
        _context = context;
        _parentElement = parentElement;
        _element = element;
        _template = template;
        // Reset before the new load, so isThumbnailDone reports on the new element and not on the
        // previous one.
        _thumbnailDone = false;

        ContentElement<?> content = element.getContentElement();
        _fields[0].setText(content.getTitle());
        // The short abstract is preferred over the full one, and the author over the department.
        _fields[1].setText(content.getShortAbstract() != null ? content.getShortAbstract() : content.getAbstract());
        _fields[2].setText(content.getAuthor() != null ? content.getAuthor() : content.getDepartment());
        setContentDescription(content.getTitle());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Including the element id makes the transition name unique per element, so a
            // transition can tell this card's view apart.
            _transitionView.setTransitionName("card_" + element.getId());
        }

        if (template != null) {
            // Subscribing before the first applyTemplate call leaves no gap in which a completed
            // distillation would go unseen.
            template.distillationComplete.add(_distillationCompleteHandler);
        }
        applyTemplate();
        // The requested thumbnail size comes from the distilled image, so a template that is not
        // yet initialized loads the default href.
        loadThumbnail();
    }

    public CollectionElement getCollectionElement() {
        return _element;
    }

    public void setCardViewListener(CardViewListener listener) {
        _listener = listener;
    }

    public boolean isThumbnailDone() {
        return _thumbnailDone;
    }

    public View getTransitionView() {
        return _transitionView;
    }

    /**
     * Undoes what open does when it shows this view for a transition.
     */
    public void hideTransitionView() {
        _transitionView.setVisibility(View.INVISIBLE);
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches go on to the central gesture dispatch, so a drag that starts on a card still
        // scrolls the browse view; taps come back through the gesture listener.
        return false;
    }

    /*
     * Layout
     */

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The card takes the size given in the specs whatever their mode. It relies on its parent
        // to pass the cell-derived size.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        // The same box math runs again in onLayout, so the two passes agree. Children get an exact
        // width and at most their box height, so text can measure shorter than its box.
        int[] image = imageBox(width, height);
        int[] metadata = metadataBox(width, height);
        measureBox(_imageView, image);
        measureBox(_imageOverlay, image);
        measureBox(_metadataView, metadata);
        _transitionView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        int[] image = imageBox(width, height);
        int[] metadata = metadataBox(width, height);
        _imageView.layout(image[0], image[1], image[0] + image[2], image[1] + image[3]);
        _imageOverlay.layout(image[0], image[1], image[0] + image[2], image[1] + image[3]);

        // The group sits at the top, middle or bottom of the space it has.
        int metadataHeight = Math.min(_metadataView.getMeasuredHeight(), metadata[3]);
        int metadataTop = metadata[1];
        // For example, a 200 px area holding 80 px of text gets a top offset of 60 with CENTER and
        // 120 with BOTTOM. Text taller than the area is cut to the area's height.
        if (_template != null && _template.metadataGroup != null) {
            if (_template.metadataGroup.align == CardTemplate.GroupAlignment.CENTER) {
                metadataTop += (metadata[3] - metadataHeight) / 2;
            } else if (_template.metadataGroup.align == CardTemplate.GroupAlignment.BOTTOM) {
                metadataTop += metadata[3] - metadataHeight;
            }
        }
        _metadataView.layout(metadata[0], metadataTop, metadata[0] + metadata[2], metadataTop + metadataHeight);
        _transitionView.layout(0, 0, width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (_template == null || !_template.initialized) {
            return;
        }
        // Borders lie inside the margins, each side a filled strip as wide as its stroke. The left
        // and right strips run the full height, so they overlap the top and bottom strips at the
        // corners.
        int left = _template.marginLeft;
        int top = _template.marginTop;
        int right = getWidth() - _template.marginRight;
        int bottom = getHeight() - _template.marginBottom;
        drawBorder(canvas, _template.borderTop, left, top, right, top + _template.borderTop.stroke);
        drawBorder(canvas, _template.borderBottom, left, bottom - _template.borderBottom.stroke, right, bottom);
        drawBorder(canvas, _template.borderLeft, left, top, left + _template.borderLeft.stroke, bottom);
        drawBorder(canvas, _template.borderRight, right - _template.borderRight.stroke, top, right, bottom);
    }

    /*
     * private
     */

    private void drawBorder(Canvas canvas, DistilledCardTemplate.DistilledBorder border, int l, int t, int r, int b) {
        // A stroke of zero draws nothing, so an undefined side leaves no line.
        if (border != null && border.stroke > 0) {
            _borderPaint.setColor(border.color);
            canvas.drawRect(l, t, r, b, _borderPaint);
        }
    }

    /**
     * box is {left, top, width, height}; only its size is used here.
     */
    private static void measureBox(View view, int[] box) {
        view.measure(MeasureSpec.makeMeasureSpec(box[2], MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(box[3], MeasureSpec.AT_MOST));
    }

    /**
     * {left, top, width, height} of the inner box: inside margins, borders and padding.
     */
    private int[] innerBox(int width, int height) {
        // Before distillation, the inner box is the whole card.
        if (_template == null || !_template.initialized) {
            return new int[] {0, 0, width, height};
        }
        int left = _template.marginLeft + _template.borderLeft.stroke + _template.paddingLeft;
        int top = _template.marginTop + _template.borderTop.stroke + _template.paddingTop;
        int right = width - _template.marginRight - _template.borderRight.stroke - _template.paddingRight;
        int bottom = height - _template.marginBottom - _template.borderBottom.stroke - _template.paddingBottom;
        // The sizes are floored at 0 when margins, borders and padding add up to more than the
        // card.
        return new int[] {left, top, Math.max(0, right - left), Math.max(0, bottom - top)};
    }

    private int[] imageBox(int width, int height) {
        int[] inner = innerBox(width, height);
        if (_template == null || !_template.initialized) {
            // until distilled: image above, text below
            return new int[] {inner[0], inner[1], inner[2], inner[3] / 2};
        }
        DistilledCardTemplate.DistilledTemplateImage image = _template.image;
        // A hidden image gets an empty box at the inner origin.
        if (!image.isVisible) {
            return new int[] {inner[0], inner[1], 0, 0};
        }
        // IMAGE_ON_RIGHT anchors the image to the right edge of the inner box. For example, inner
        // left 10, inner width 190, right margin 5 and image width 85 put it at 10 + 190 - 5 - 85
        // = 110.
        int left = inner[0] + image.left;
        if (_template.blueprint == CardTemplate.CardBlueprint.IMAGE_ON_RIGHT) {
            left = inner[0] + inner[2] - image.right - image.width;
        }
        return new int[] {left, inner[1] + image.top, image.width, image.height};
    }

    private int[] metadataBox(int width, int height) {
        int[] inner = innerBox(width, height);
        if (_template == null || !_template.initialized) {
            // The bottom half takes the odd pixel, so the two halves fill the box. For example, an
            // inner height of 191 gives 95 px to the image and 96 px to the text.
            return new int[] {inner[0], inner[1] + inner[3] / 2, inner[2], inner[3] - inner[3] / 2};
        }
        DistilledCardTemplate.DistilledTemplateImage image = _template.image;
        DistilledCardTemplate.DistilledMetadataGroup group = _template.metadataGroup;
        int imageWidth = image.isVisible ? image.left + image.width + image.right : 0;
        int imageHeight = image.isVisible ? image.top + image.height + image.bottom : 0;

        int left = inner[0];
        int top = inner[1];
        int areaWidth = inner[2];
        int areaHeight = inner[3];
        // IMAGE_ON_RIGHT leaves the left edge where it is and only narrows the area. METADATA_ONLY
        // and any other blueprint give the group the whole inner box.
        switch (_template.blueprint) {
            case IMAGE_ON_TOP:
                top += imageHeight;
                areaHeight -= imageHeight;
                break;
            case IMAGE_ON_LEFT:
                left += imageWidth;
                areaWidth -= imageWidth;
                break;
            case IMAGE_ON_RIGHT:
                areaWidth -= imageWidth;
                break;
            default:
                break;
        }
        // The distilled size is only an upper bound; the space left after the group's margins can
        // shrink it further.
        int groupWidth = Math.min(group.width, Math.max(0, areaWidth - group.left - group.right));
        int groupHeight = Math.min(group.height, Math.max(0, areaHeight - group.top - group.bottom));
        return new int[] {left + group.left, top + group.top, Math.max(0, groupWidth), Math.max(0, groupHeight)};
    }

    /**
     * UI thread. Colours, padding and text styles from the template.
     */
    private void applyTemplate() {
        DistilledCardTemplate template = _template;
        // Without a distilled template, the card is transparent and uses the fallback boxes. It is
        // restyled once the completion handler runs.
        if (template == null || !template.initialized) {
            setBackgroundColor(0);
            requestLayout();
            return;
        }
        setBackgroundColor(template.backgroundColor);
        _imageView.setVisibility(template.image.isVisible ? View.VISIBLE : View.GONE);
        _imageView.setBackgroundColor(template.image.backgroundColor);
        // The overlay shows only over a visible image and only with a non-zero colour.
        _imageOverlay.setVisibility(template.image.isVisible && template.image.overlayColor != 0 ? View.VISIBLE : View.GONE);
        _imageOverlay.setBackgroundColor(template.image.overlayColor);

        DistilledCardTemplate.DistilledMetadataGroup group = template.metadataGroup;
        _metadataView.setBackgroundColor(group.backgroundColor);
        _metadataView.setPadding(group.paddingLeft, group.paddingTop, group.paddingRight, group.paddingBottom);
        styleField(_fields[0], group.field1);
        styleField(_fields[1], group.field2);
        styleField(_fields[2], group.field3);
        // The box sizes come from the template, so layout must run again, and invalidate repaints
        // the borders.
        requestLayout();
        invalidate();
    }

    /**
     * A field the template does not define is not shown.
     */
    private static void styleField(TextView view, DistilledCardTemplate.DistilledTextField field) {
        // An empty text also hides the view, so it takes no space in the column.
        if (field == null || view.getText() == null || view.getText().length() == 0) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        // The distilled width becomes an exact layout width in pixels, and the height follows the
        // text.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(field.width, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(field.marginLeft, field.marginTop, field.marginRight, field.marginBottom);
        view.setLayoutParams(params);
        view.setPadding(field.paddingLeft, field.paddingTop, field.paddingRight, field.paddingBottom);
        view.setBackgroundColor(field.backgroundColor);
        view.setTextColor(field.fontColor);
        // fontSize is already in pixels, so the unit is given as px to avoid scaling the size a
        // second time.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, field.fontSize);
        // The added line height is extra spacing on top of the normal line height, with the
        // multiplier kept at 1.
        view.setLineSpacing(field.addedLineHeight, 1.0f);
        // setLetterSpacing exists only from Lollipop on; earlier devices keep the default spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setLetterSpacing(field.letterSpacing);
        }
        // Any alignment other than CENTER or RIGHT, null included, is left.
        int gravity = Gravity.LEFT;
        if (field.align == CardTemplate.TextAlignment.CENTER) {
            gravity = Gravity.CENTER_HORIZONTAL;
        } else if (field.align == CardTemplate.TextAlignment.RIGHT) {
            gravity = Gravity.RIGHT;
        }
        view.setGravity(gravity);
    }

    private void loadThumbnail() {
        ContentElement<?> content = _element.getContentElement();
        DynamicSizedImageHref href = content.getDynamicThumbnailHref();
        // With no href, or with an image the template hides, the thumbnail is marked done at once,
        // so a listener is not left waiting.
        if (href == null || (_template != null && _template.initialized && !_template.image.isVisible)) {
            // Clearing cancels any load still running for a previous element in this reused view.
            Glide.clear(_imageView);
            _imageView.setImageDrawable(null);
            thumbnailDone();
            return;
        }

        // Before distillation, the size is 0 and the default href is used. Afterwards, the href is
        // asked for the exact size of the distilled image.
        int width = _template != null && _template.initialized ? _template.image.width : 0;
        int height = _template != null && _template.initialized ? _template.image.height : 0;
        String url;
        try {
            url = _settingsService.createDeliveryUrl(content.getId(),
                    width > 0 && height > 0 ? href.getHrefForSize(width, height) : href.getDefaultHref());
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to build the thumbnail url of %s", content.getId());
            Glide.clear(_imageView);
            _imageView.setImageDrawable(null);
            thumbnailDone();
            return;
        }

        // The element is captured so that a callback for a previous element, arriving after a
        // rebind, does not mark the new element done.
        final CollectionElement element = _element;
        Glide.with(getContext()).load(url).centerCrop().crossFade().diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        DpsLog.w(DpsLogCategory.BROWSE_VIEW, "Thumbnail %s failed: %s", model, e);
                        if (element == _element) {
                            thumbnailDone();
                        }
                        // Returning false lets Glide carry on with its own handling of the target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                                                   boolean isFromMemoryCache, boolean isFirstResource) {
                        if (element == _element) {
                            thumbnailDone();
                        }
                        return false;
                    }
                }).into(_imageView);
    }

    private void thumbnailDone() {
        _thumbnailDone = true;
        // The listener is read once into a local, so a listener cleared between the check and the
        // call is never dereferenced.
        CardViewListener listener = _listener;
        if (listener != null) {
            listener.onThumbnailDone();
        }
    }

    /**
     * Opens the element of this card and tracks the click.
     */
    private void open() {
        // A card that has not been bound does nothing on click.
        if (_element == null || _context == null) {
            return;
        }
        ContentElement<?> content = _element.getContentElement();
        if (content instanceof Collection) {
            _collectionEvents.trackClick(_element, _parentElement);
            _transitionView.setVisibility(View.VISIBLE);
            if (((Collection) content).getOpenTo() == Collection.OpenTo.BROWSE_PAGE) {
                // Its browse page shows as a page of the parent's content view, at this collection.
                _parentElement.setScrollPosition(new CollectionScrollPosition(content.getName()),
                        new NavigationController.ScrollDescriptor(this, false), false);
                _parentElement.backgroundPersist();
                _context.getActivity().navigateTo(createLoadAt(_parentElement), this);
            } else {
                // Any other openTo value opens the collection itself, by its own element id.
                _context.getActivity().navigateTo(createLoadAt(_element), this);
            }
        } else if (content instanceof Article) {
            _articleEvents.trackClick(_element, _parentElement);
            _transitionView.setVisibility(View.VISIBLE);
            // The collection opens in its content view at this article.
            _parentElement.setScrollPosition(new CollectionScrollPosition(content.getName()),
                    new NavigationController.ScrollDescriptor(this, false), false);
            // The article's scroll position is set and persisted on the parent before navigateTo
            // loads that parent by its id.
            _parentElement.backgroundPersist();
            _context.getActivity().navigateTo(createLoadAt(_parentElement), this);
        } else if (content instanceof Banner) {
            // A banner only tracks the click and hands its link, if it has one, to the external
            // handler. It starts no transition.
            _bannerEvents.trackClick(_element, _parentElement);
            String url = ((Banner) content).getWebLinkUrl();
            if (url != null && !url.isEmpty()) {
                _externalIntentHandler.handleUri(Uri.parse(url));
            }
        }
    }

    private LoadAt createLoadAt(CollectionElement element) {
        // Loads by element id within the context's publication and drawer collection; the other
        // slots are left null.
        return new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID, element.getId(), null, null, null,
                _context.getPublication().getId(),
                _context.getDrawerCollectionElement().getId(),
                _context.getDrawerCollection().getId(),
                null);
    }
}
