package com.alriro.view;

import android.content.Context;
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
    }

    public CenteredIconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CenteredIconButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Lays the text and left icon out from the start, with equal side paddings that put the pair in
     * the middle. Before the first layout there is no width yet; onSizeChanged runs this then.
     */
    public void centerIcon() {
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        if (getWidth() == 0) {
            return;
        }
        CharSequence text = getText();
        TransformationMethod transformation = getTransformationMethod();
        if (transformation != null) {
            text = transformation.getTransformation(text, this);
        }
        int contentWidth = (int) Math.ceil(getPaint().measureText(text.toString()));
        Drawable icon = getCompoundDrawables()[0];
        if (icon != null) {
            contentWidth += icon.getBounds().width() + getCompoundDrawablePadding();
        }
        int side = Math.max(0, (getWidth() - contentWidth) / 2);
        setPadding(side, getPaddingTop(), side, getPaddingBottom());
    }

    /** The same as centerIcon(), after the text or icon changed. */
    public void refreshState() {
        centerIcon();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.5f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerIcon();
    }
}
