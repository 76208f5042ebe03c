/*
 * Stand-in for the third-party wheel picker com.netwidget.WheelView, which no package registry
 * serves. Written from this app's callers alone: a vertical wheel of text rows with `offset` blank
 * rows above and below the items; the row in the middle is the selected one.
 */
package com.netwidget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends ScrollView {

	public interface OnWheelViewListener {
		void onSelected(int selectedIndex, String item, int id);
	}

	private final LinearLayout rows;
	private final int rowHeight;
	private List<String> items = new ArrayList<String>();
	private int offset;
	/** Index of the selected item plus offset, as onSelected reports it. */
	private int selectedIndex;
	private OnWheelViewListener listener;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVerticalScrollBarEnabled(false);
		rowHeight = (int) (40 * context.getResources().getDisplayMetrics().density);
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		addView(rows);
	}

	public void setOffset(int offset) {
		this.offset = offset;
		refill();
	}

	public void setItems(List<String> items) {
		this.items = new ArrayList<String>(items);
		refill();
	}

	public void setOnWheelViewListener(OnWheelViewListener listener) {
		this.listener = listener;
	}

	/** Lays the rows out anew and goes back to the first item, without telling the listener. */
	private void refill() {
		rows.removeAllViews();
		for (int i = 0; i < items.size() + offset * 2; i++) {
			TextView row = new TextView(getContext());
			int item = i - offset;
			row.setText(item >= 0 && item < items.size() ? items.get(item) : "");
			row.setGravity(Gravity.CENTER);
			rows.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight));
		}
		selectedIndex = offset;
		scrollTo(0, 0);
		paintRows();
		requestLayout();
	}

	private void paintRows() {
		for (int i = 0; i < rows.getChildCount(); i++)
			((TextView) rows.getChildAt(i)).setTextColor(i == selectedIndex ? Color.BLACK : Color.GRAY);
	}

	/** The wheel shows the selected row with `offset` rows above and below it. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(rowHeight * (offset * 2 + 1), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		int item = Math.min(Math.max((t + rowHeight / 2) / rowHeight, 0), items.size() - 1);
		if (item + offset != selectedIndex) {
			selectedIndex = item + offset;
			paintRows();
			if (listener != null)
				listener.onSelected(selectedIndex, items.get(item), getId());
		}
	}
}
