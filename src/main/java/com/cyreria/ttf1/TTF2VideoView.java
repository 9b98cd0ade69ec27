/*
 * Video view that stops playback on touch-down and sizes itself toward a 3:2 frame.
 */
package com.cyreria.ttf1;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.VideoView;

class TTF2VideoView extends VideoView
{
	public TTF2VideoView(Context context)
	{
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Every touch is consumed; only ACTION_DOWN stops the video.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			TapTheFrog1Activity.stopVideo();
			return true;
		}
		return true;
	}

	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Grows the short side by at most 10% toward 3:2, then derives the other side: 1000x800 is
		// too tall, so width becomes 1100 (below 1200) and height 733.
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);

		float toWidth = 1.5f * height;
		if(width / 1.5f < height) {
			if(width * 1.1f < toWidth)	{
				width = (int)(width * 1.1f);
			}
			else {
				width = (int)toWidth;
			}

			height = (int)(width / 1.5f);
		} else
		if(toWidth < width) {
			if(height * 1.1f < width / 1.5f) {
				height = (int)(height * 1.1f);
			}
			else {
				height = (int)(width / 1.5f);
			}

			width = (int)(height * 1.5f);
		}

		setMeasuredDimension(width, height);
	}
}
