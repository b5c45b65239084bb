/*
 * Custom ImageView that paints a tank fill level as a solid coloured rectangle rising from the
 * bottom edge. Each constructor calls init to set the paint colour and the default range of 0 to
 * 4095. setMax and setLevel change the range and the value and ask for a redraw, and onDraw turns
 * the level into a fraction of the view's height.
 */
package ru.dalnovan.tklsconf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TankLevel extends ImageView{
    private Paint paint;

    /**
     * maxLevel is the level value drawn as a completely full view, and currentLevel uses the same
     * units.
     */
    private int maxLevel;
    private int currentLevel;
    private void init() {
        paint = new Paint();                              // подготавливаем инструмент для рисования
        paint.setColor(0xff00aaff);
        maxLevel = 4095;
        currentLevel = 0;

    }

    public TankLevel(Context context) {
        super(context);
        init();
    }

    public TankLevel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TankLevel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(0);    //прозрачность фона всегда нулевая
       // The filled part is level over max of the height, measured from the bottom. With max 4095,
       // level 2048 and height 400, (1 - 0.5001) * 400 gives 199.95, which the cast cuts down to
       // 199, so the rectangle spans y 199 to 400. Level 0 gives y equal to the height and draws
       // nothing, and a level above max gives a negative y that fills the whole view.
       int currentY = (int) ((1.0 - ((float)currentLevel)/maxLevel)*getHeight());                    // считаем текущий уровень в координатах канвы
        canvas.drawRect(0, currentY, getWidth(), getHeight(),paint);
    }   


    public void setMax(int max) {

        // A redraw is requested only when the value actually changes, so repeated calls with the
        // same value cost nothing.
        if (max !=this.maxLevel) {                              // если новое значение отличается от старого
            this.maxLevel = max;                                // присваиваем его
            invalidate();                                      // перерисовываем канву
        }
    }

    public void setLevel(int level) {

        if (level != this.currentLevel) {                       // если новое значение отличается от старого
            this.currentLevel = level;           // присваиваем его

            invalidate();                                      // перерисовываем канву
        }
    }
}
