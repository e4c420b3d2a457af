/*
 * Replaces the text box's system caret with a bar drawn in onDraw. The constructor hides the
 * built-in cursor, and the int colour setter keeps the bar paint matched to the text. Selection
 * and focus changes invalidate the view, so onDraw runs again and either redraws the bar at the
 * caret or leaves it out.
 */
package app.mysettings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Layout;
import android.widget.EditText;

/**
 * A text box that hides the system cursor and draws its own thin vertical bar in the
 * text colour where the caret is.
 */
public class FixedCursorEditText extends EditText {

	private final Paint bar = new Paint();

	public FixedCursorEditText(Context c) {
		super(c);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			setTextCursorDrawable(new ColorDrawable(Color.TRANSPARENT));
		else setCursorVisible(false);
		bar.setColor(getCurrentTextColor());
	}

	@Override
	public void setTextColor(int color) {
		super.setTextColor(color);
		bar.setColor(color); // keep the thin bar the same colour as the text
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		invalidate();
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Layout l = getLayout();
		int s = getSelectionStart();
		// Nothing is drawn without a layout or without focus, or when a range is selected rather
		// than a single caret position.
		if (l == null || !isFocused() || s < 0 || s != getSelectionEnd()) return;
		int line = l.getLineForOffset(s);
		float x = l.getPrimaryHorizontal(s) + getCompoundPaddingLeft();
		float top = l.getLineTop(line) + getExtendedPaddingTop();
		float bottom = l.getLineBottom(line) + getExtendedPaddingTop();
		// Example: at density 3 the bar is 6 px wide, and at density 0.75 the 1.5 px result is
		// raised to 2 px.
		float w = Math.max(2f, 2f * getResources().getDisplayMetrics().density); // 2 dp, at least 2 px
		canvas.drawRect(x, top, x + w, bottom, bar);
	}
}
