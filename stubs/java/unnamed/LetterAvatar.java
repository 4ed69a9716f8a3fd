/*
 * Stand-in for the letter-avatar drawable library the app was built with, which no registry serves:
 * a round drawable in one colour with a letter in its middle.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

/**
 * A round drawable in one colour with a letter in its middle, the stand-in picture of a commenter
 * who has no avatar.
 */
public final class LetterAvatar extends ShapeDrawable {
    private final String letter;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private LetterAvatar(String letter, int color) {
        super(new OvalShape());
        this.letter = letter;
        getPaint().setColor(color);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        textPaint.setTextSize(Math.min(r.width(), r.height()) / 2f);
        float y = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(letter, r.exactCenterX(), y, textPaint);
    }

    public static final class Builder {
        public LetterAvatar build(String letter, int color) {
            return new LetterAvatar(letter, color);
        }
    }
}
