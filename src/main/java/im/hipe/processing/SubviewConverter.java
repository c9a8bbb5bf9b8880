/*
 * Converts on-screen views to normalized Subview records and back. The create methods read pixel
 * size, position, rotation and text attributes from a view or its content, normalize them with the
 * Normalizer given to the constructor, and store the center as the top-left corner plus half the
 * size. The set methods do the reverse: they turn normalized values into pixels, take the top-left
 * corner as the center minus half the size, write the result to layout params, the text view or
 * the content, and request a layout. The video-background and drawing builders skip the Normalizer
 * and write values directly, with 1 meaning the full extent.
 */
package im.hipe.processing;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import im.hipe.model.ResourceObject;
import im.hipe.model.Subview;
import im.hipe.model.SubviewType;
import im.hipe.model.Transform;
import im.hipe.utils.ComposeTypefaces;
import im.hipe.utils.Normalizer;
import im.hipe.view.ComposeTextView;
import im.hipe.view.ContentView;
import im.hipe.view.HipeAutoResizeTextView;
import im.hipe.view.ViewCompat;
import im.hipe.view.content.Content;

import org.jetbrains.annotations.NotNull;

public class SubviewConverter {

    /**
     * Shared by every instance method for both directions, so records and views agree only if the
     * same normalizer is used to create and to apply them.
     */
    private Normalizer mNormalizer;

    public SubviewConverter(@NotNull Normalizer normalizer) {
        mNormalizer = normalizer;
    }

    public Subview createBackgroundFromResource(@NotNull ResourceObject resource, @NotNull ContentView contentView) {
        Subview subview = new Subview();

        if (resource.getId() != -1) {
            subview.url = resource.getUrl();
        } else {
            subview.url = resource.getUrl();
        }

        // The type is stored as the enum ordinal, so reordering SubviewType constants changes the
        // meaning of stored records.
        subview.type = SubviewType.BACKGROUND.ordinal();

        Content content = contentView.getContent();

        float width = mNormalizer.normalizeWidth(content.getWidth());
        float height = mNormalizer.normalizeHeight(content.getHeight());
        subview.size = new float[]{width, height};

        float contentX = contentView.getContentX();
        float contentY = contentView.getContentY();

        // Center is the normalized top-left plus half the normalized size, for example x 0.2 and
        // width 0.4 give centerX 0.4.
        float centerX = mNormalizer.normalizeX(contentX) + width / 2;
        float centerY = mNormalizer.normalizeY(contentY) + height / 2;

        subview.center = new float[]{centerX, centerY};

        subview.transform = new Transform();

        subview.transform.rotate = mNormalizer.normalizeRotation(content.getRotate());

        subview.transform.scale = new float[]{1, 1};

        return subview;
    }

    public static Subview createVideoBackgroundSubview(@NotNull String url, int width, int height) {
        float relativeWidth, relativeHeight, centerX, centerY;
        final float REQUIRED_FORMAT = 1.5f;

        // get normalized size and center of video subview
        if (height / 1.5 > width) {
            relativeWidth = REQUIRED_FORMAT * width / height;
            relativeHeight = 1;
            centerX = (1 - relativeWidth) / 2;
            centerY = 0;
        } else {
            relativeWidth = 1;
            relativeHeight = height / (REQUIRED_FORMAT * width);
            centerX = 0;
            centerY = (1 - relativeHeight) / 2;
        }

        // The branches above give the leading offset; adding half the size turns it into the
        // center, which is always 0.5 on both axes.
        centerX += relativeWidth / 2;
        centerY += relativeHeight / 2;

        // create background video subview
        Subview subview = new Subview();

        subview.url = url;

        subview.type = SubviewType.BACKGROUND.ordinal();

        subview.size = new float[]{relativeWidth, relativeHeight};

        subview.center = new float[]{centerX, centerY};

        subview.transform = new Transform();

        subview.transform.scale = new float[]{1, 1};

        subview.transform.rotate = 0;

        return subview;
    }

    public Subview createOverlayFromResource(@NotNull ResourceObject resource, @NotNull ContentView contentView) {
        Subview subview = new Subview();

        if (resource.getId() != -1) {
            subview.url = resource.getUrl();
        } else {
            subview.url = resource.getUrl();
        }

        subview.type = SubviewType.OVERLAY.ordinal();

        Content content = contentView.getContent();

        float width = mNormalizer.normalizeWidth(content.getWidth());
        float height = mNormalizer.normalizeHeight(content.getHeight());
        subview.size = new float[]{width, height};

        // Unlike the background method, position is normalized before the half size is added,
        // giving the same center formula.
        float contentX = mNormalizer.normalizeX(contentView.getContentX());
        float contentY = mNormalizer.normalizeY(contentView.getContentY());

        float centerX = contentX + width / 2;
        float centerY = contentY + height / 2;

        subview.center = new float[]{centerX, centerY};

        subview.transform = new Transform();

        subview.transform.rotate = mNormalizer.normalizeRotation(content.getRotate());

        subview.transform.scale = new float[]{1, 1};

        return subview;
    }

    public Subview createText(@NotNull HipeAutoResizeTextView textView, int typeFaceId) {
        Subview subview = new Subview();

        subview.type = SubviewType.TEXT.ordinal();

        DisplayMetrics displayMetrics = textView.getResources().getDisplayMetrics();

        subview.text = textView.getText().toString();
        subview.fontId = ComposeTypefaces.getFontIdAt(typeFaceId);
        subview.textColor = textView.getPaint().getColor();

        float fromTextSize = textView.getPaint().getTextSize();
        // The normalized size is truncated to an int when stored.
        subview.fontSize = (int) mNormalizer.normalizeTextSize(fromTextSize, displayMetrics);

        // Width leaves out horizontal padding so that the stored size covers only the text, while
        // height comes from the view's own text height.
        int measuredWidth = textView.getMeasuredWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
        int measuredHeight = textView.getTextHeight();

        float normWidth = mNormalizer.normalizeWidth(measuredWidth);
        float normHeight = mNormalizer.normalizeHeight(measuredHeight);
        subview.size = new float[]{normWidth, normHeight};

        // The text offset plus the left and top padding give the text's top-left corner, which the
        // center is then built from.
        float x = textView.getTextX() + textView.getPaddingLeft();
        float y = textView.getTextY() + textView.getPaddingTop();

        float centerX = mNormalizer.normalizeX(x) + normWidth / 2;
        float centerY = mNormalizer.normalizeY(y) + normHeight / 2;

        subview.center = new float[]{centerX, centerY};

        subview.transform = new Transform();

        subview.transform.rotate = mNormalizer.normalizeRotation(textView.getRotation());
        subview.transform.scale = new float[]{1, 1};

        return subview;
    }

    public Subview createDrawingSubview(@NotNull String uri) {
        Subview subview = new Subview();

        subview.type = SubviewType.DRAWING.ordinal();
        subview.url = uri;
        // A drawing always covers the whole area: full size, centered at 0.5, no rotation or
        // scaling.
        subview.size = new float[]{1, 1};
        subview.center = new float[]{.5f, .5f};
        subview.transform = new Transform();
        subview.transform.rotate = 0;
        subview.transform.scale = new float[]{1, 1};

        return subview;
    }

    public void setSubviewToTextView(@NotNull Subview subview, @NotNull HipeAutoResizeTextView textView) {
        DisplayMetrics displayMetrics = textView.getResources().getDisplayMetrics();
        Context context = textView.getContext();
        // The context is needed to look up the typeface, so a missing one stops the method before
        // any view property is changed.
        if (context == null) {
            throw new NullPointerException("Context in textView can't be null");
        }

        textView.setText(subview.text);
        Typeface typeface = ComposeTypefaces.getTypefaceById(context, subview.fontId);

        textView.setTypeface(typeface);

        int alpha = Color.alpha(subview.textColor);
        // A stored color that is not opaque becomes opaque, for example 0x00FF0000 or 0x80FF0000
        // gives 0xFFFF0000. Opaque colors are left as they are.
        int color = subview.textColor | (alpha == 255 ? 0 : 0xFF000000); // add alpha to non-opaque colors
        textView.setTextColor(color);

        float textSize = mNormalizer.fromNormalizedTextSize(subview.fontSize, displayMetrics);
        textView.setTextSize(textSize);

        int width, height;

        // Padding is added back because the stored size covers only the text, the inverse of
        // createText.
        width = (int) (mNormalizer.fromNormalizedWidth(subview.size[0]) + textView.getPaddingLeft() + textView.getPaddingRight());
        height = (int) (mNormalizer.fromNormalizedHeight(subview.size[1]) + textView.getPaddingTop() + textView.getPaddingBottom());
        // The parent must give the view MarginLayoutParams, otherwise this cast throws
        // ClassCastException.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();

        layoutParams.width = width;
        layoutParams.height = height;

        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);

        float v = mNormalizer.fromNormalizedRotation(subview.transform.rotate);

        textView.setRotation(v);

        float centerX = mNormalizer.fromNormalizedX(subview.center[0]);
        float centerY = mNormalizer.fromNormalizedY(subview.center[1]);

        // width / 2 is integer division, so an odd width is rounded down, for example center 500
        // and width 301 give leftMargin 350.
        float leftMargin = centerX - width / 2;
        float topMargin = centerY - height / 2;

        layoutParams.leftMargin = (int) leftMargin;
        layoutParams.topMargin = (int) topMargin;

        int composeOverlayWidth = mNormalizer.getComposeWidth();
        int composeOverlayHeight = mNormalizer.getComposeHeight();

        // Right and bottom margins fill the rest of the compose area, for example compose width
        // 1080, leftMargin 100 and width 300 give rightMargin 680.
        layoutParams.rightMargin = composeOverlayWidth - layoutParams.leftMargin - layoutParams.width;
        layoutParams.bottomMargin = composeOverlayHeight - layoutParams.topMargin - layoutParams.height;

        // Margins and size are set directly on the params object, so a layout request is needed
        // for them to take effect.
        textView.requestLayout();
    }

    public void setSubviewToComposeTextView(@NotNull Subview subview, @NotNull final ComposeTextView textView) {
        DisplayMetrics displayMetrics = textView.getResources().getDisplayMetrics();
        Context context = textView.getContext();
        if (context == null) {
            throw new NullPointerException("Context in textView can't be null");
        }

        textView.setText(subview.text);
        Typeface typeface = ComposeTypefaces.getTypefaceById(context, subview.fontId);

        textView.setTypeface(typeface);

        int alpha = Color.alpha(subview.textColor);
        int color = subview.textColor | (alpha == 255 ? 0 : 0xFF000000); // add alpha to non-opaque colors
        textView.setTextColor(color);

        float textSize = mNormalizer.fromNormalizedTextSize(subview.fontSize, displayMetrics);
        textView.setMaxTextSize(textSize);
        textView.setTextSize(textSize);

        int width, height;

        // Width here excludes horizontal padding, while height includes vertical padding, so the
        // two axes are computed differently from setSubviewToTextView.
        width = (int) (mNormalizer.fromNormalizedWidth(subview.size[0]));
        height = (int) (mNormalizer.fromNormalizedHeight(subview.size[1]) + textView.getPaddingTop() + textView.getPaddingBottom());

        float v = mNormalizer.fromNormalizedRotation(subview.transform.rotate);

        textView.setRotation(v);

        float centerX = mNormalizer.fromNormalizedX(subview.center[0]);
        float centerY = mNormalizer.fromNormalizedY(subview.center[1]);

        // The text origin is the top-left corner moved back by the padding, since the stored
        // position refers to the text inside the padding.
        final float x = centerX - width / 2 - textView.getPaddingLeft();
        final float y = centerY - height / 2 - textView.getPaddingTop();

        // text position is applied once the view has been laid out
        textView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first, so it runs only after the first
                        // layout and does not reposition the text on every later layout pass.
                        ViewCompat.removeOnGlobalLayoutTree(textView, this);
                        textView.setTextX(x);
                        textView.setTextY(y);
                        textView.requestLayout();
                    }
                });

        // This request triggers the layout pass that fires the listener above.
        textView.requestLayout();
    }

    public void setSubviewCoordinatesToContentView(@NotNull Subview subview, @NotNull ContentView contentView) {
        int width, height;
        width = (int) mNormalizer.fromNormalizedWidth(subview.size[0]);
        // Size is truncated to whole pixels before it is stored as the content's default size.
        height = (int) mNormalizer.fromNormalizedHeight(subview.size[1]);

        Content content = contentView.getContent();
        content.setDefaultWidth(width);
        content.setDefaultHeight(height);

        float v = mNormalizer.fromNormalizedRotation(subview.transform.rotate);
        // Rotation is written to both the content and its view so the two stay in step.
        content.setRotate(v);
        contentView.setRotate(v);

        // Only the x scale is read; the stored y scale has no effect here.
        float scale = subview.transform.scale[0];
        content.setScale(subview.transform.scale[0]);

        // Position is the center minus half the scaled size, for example center 540, width 200 and
        // scale 1.5 give x = 540 - 150 = 390.
        float x = mNormalizer.fromNormalizedX(subview.center[0]) - (width * scale) / 2;
        float y = mNormalizer.fromNormalizedY(subview.center[1]) - (height * scale) / 2;

        contentView.setContentX((int) x);
        contentView.setContentY((int) y);

        contentView.requestLayout();
    }
}
