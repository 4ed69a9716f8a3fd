package com.alriro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatButton;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * A button whose left icon sits right next to its text, the two centred together. Callers set the
 * text, colours, background and icon for a state, then call centerIcon(); a disabled button is
 * drawn faded.
 */
public class CenteredIconButton extends AppCompatButton {

    public CenteredIconButton(Context context) {
        super(context);
        // Text is laid out from the start edge because onDraw adds the centring shift itself.
        // Centred gravity would shift it twice.
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    }

    public CenteredIconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    }

    public CenteredIconButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    }

    /** Centres the icon and text again after either changed. */
    public void centerIcon() {
        // The shift is computed on every draw, so a redraw is enough.
        invalidate();
    }

    /** The same as centerIcon(). */
    public void refreshState() {
        centerIcon();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A disabled button is drawn at half opacity.
        setAlpha(enabled ? 1f : 0.5f);
    }

    /**
     * The icon and text are laid out from the start; the canvas is shifted so that the pair sits in
     * the middle. The background is drawn before this and stays in place.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        CharSequence text = getText();
        TransformationMethod transformation = getTransformationMethod();
        if (transformation != null) {
            text = transformation.getTransformation(text, this);
        }
        // The transformed text is measured because that is what gets drawn.
        float contentWidth = getPaint().measureText(text.toString());
        Drawable icon = getCompoundDrawables()[0];
        if (icon != null) {
            contentWidth += icon.getBounds().width() + getCompoundDrawablePadding();
        }
        // For example, width 300, content 100 and left padding 20 give (300-100)/2-20 = 80.
        // Content wider than the button is not shifted left.
        float shift = (getWidth() - contentWidth) / 2 - getPaddingLeft();
        canvas.save();
        canvas.translate(Math.max(0, shift), 0);
        super.onDraw(canvas);
        canvas.restore();
    }
}
