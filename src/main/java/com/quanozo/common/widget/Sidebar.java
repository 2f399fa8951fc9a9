/*
 * Draws a column of 27 index labels, each centred in an equal horizontal band of the view's
 * height. A touch or drag is mapped from its Y position to a band, and that band's index is
 * treated as a section number. The list adapter, when it is a SectionIndexer, turns the section
 * number into a row, and the list scrolls to it. Touches have no effect until setListView has been
 * called.
 */
package com.quanozo.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * Letter index drawn down the side of a contact list; touching a letter jumps the list to the
 * first contact of that section (the list's adapter is a SectionIndexer over LETTERS).
 */
public class Sidebar extends View {
    public static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ListView listView;

    public Sidebar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * getResources().getDisplayMetrics().density);
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each label gets an equal band; for example, a 540 px tall view gives 540 / 27 = 20 px
        // per letter.
        float h = (float) getHeight() / LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            // The baseline sits half a text height below the band's centre, which roughly centres
            // the glyphs. With h = 20 and a text size of 12, "A" is drawn at y = 0 + (20 + 12) / 2
            // = 16.
            canvas.drawText(LETTERS[i], getWidth() / 2f, h * i + (h + paint.getTextSize()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // The getHeight() check keeps the division below from running on a view that has not been
        // laid out yet.
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)
                && listView != null && listView.getAdapter() instanceof SectionIndexer && getHeight() > 0) {
            // This inverts the drawing layout. In a 540 px view, y = 100 gives 100 * 27 / 540 = 5,
            // so section 5 is "F".
            int section = (int) (event.getY() * LETTERS.length / getHeight());
            // A drag can leave the view, giving a negative y or y >= height. For example, y = 540
            // gives 27, which is clamped to 26, the "#" band.
            section = Math.max(0, Math.min(LETTERS.length - 1, section));
            int position = ((SectionIndexer) listView.getAdapter()).getPositionForSection(section);
            // A negative position from the indexer is ignored, and the list stays where it is.
            if (position >= 0) {
                listView.setSelection(position);
            }
        }
        // Every event is consumed, even when no list is set. Android sends the following MOVE
        // events only to a view that consumed the DOWN.
        return true;
    }
}
