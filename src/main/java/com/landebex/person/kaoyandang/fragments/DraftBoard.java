/*
 * Provides a scratch pad for working out answers by finger. The fragment inflates a layout holding
 * a DrawPad and a clear button. DrawPad collects every touch into one Path, which onDraw strokes
 * in black, and clear resets that path.
 */
package com.landebex.person.kaoyandang.fragments;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.landebex.person.kaoyandang.R;

/**
 * 草稿板：答题时用手指在上面演算，"清空"按钮擦掉全部笔迹。
 */
public class DraftBoard extends Fragment {
    private DrawPad mDrawPad;
    private Button mClearDraft;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_draft_board, container, false);
        // The layout declares this view by class name. That is why DrawPad is a public static
        // nested class with the (Context, AttributeSet) constructor that inflation calls.
        mDrawPad = (DrawPad) view.findViewById(R.id.drawPad);
        mClearDraft = (Button) view.findViewById(R.id.clearDraft);
        mClearDraft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawPad.clear();
            }
        });
        return view;
    }

    /**
     * 手指划过的轨迹连成线画出来。
     */
    public static class DrawPad extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();

        public DrawPad(Context context, AttributeSet attrs) {
            super(context, attrs);
            mPaint.setColor(Color.BLACK);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            // The stroke width is 3dp in pixels, e.g. 9px on a density-3 screen.
            mPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(mPath, mPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Each new touch starts a new subpath, so separate strokes are not joined by a
                    // line.
                    mPath.moveTo(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                // The release point is added too, so the stroke reaches where the finger lifted.
                case MotionEvent.ACTION_UP:
                    mPath.lineTo(x, y);
                    break;
                default:
                    // Other actions, such as ACTION_CANCEL, go to default handling and trigger no
                    // redraw.
                    return super.onTouchEvent(event);
            }
            invalidate();
            return true;
        }

        public void clear() {
            // reset drops every subpath, and invalidate then redraws a blank pad.
            mPath.reset();
            invalidate();
        }
    }
}
