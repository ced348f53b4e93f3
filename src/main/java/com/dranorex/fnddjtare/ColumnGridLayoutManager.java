package com.dranorex.fnddjtare;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * On wide displays, adjusts the number of columns so that the column width stays close to the
 * width obtained by dividing the display width by the initially set column number.
 *
 * NOTE: The initial number of columns is required because getWidth returns 0 in
 * onAttachedToWindow until the view has been laid out.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	/**
	 * The current number of columns
	 */
	protected int columns;
	/**
	 * Used to get the view for getWidth when computing the span count
	 */
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

	/**
	 * Public constructor. See {@link GridLayoutManager#GridLayoutManager(android.content.Context, int)}
	 * The initial number of columns is used in {@link #onAttachedToWindow(android.support.v7.widget.RecyclerView)}
	 * while the freshly attached view width is 0.
	 * @param context Current context, will be used to access resources. See {@link GridLayoutManager#GridLayoutManager(Context, int)}.
	 * @param columnsCount Initial number of columns
	 */
	public ColumnGridLayoutManager(Context context, int columnsCount) {
		// The superclass constructor applies the count through setSpanCount, which this class
		// overrides to record it in columns.
		super(context, columnsCount);
	}

	/**
	 * 	Determine the ideal span count (number of columns) based upon the {@link #columns} default/initial columns
	 * @param columns The default column number used to start the {@link android.support.v7.widget.GridLayoutManager}
	 * @return The span count (number of columns)
	 */
	protected final int computeSpanCount(final int columns) {
		RecyclerView recyclerView = recyclerRef.get();
		if (recyclerView == null) return columns;
		if (recyclerView.getWidth() == 0) {
			// Not measured yet: recompute once the layout is done
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
			return columns;
		}
		Context context = recyclerView.getContext();
		if (DisplayUtils.isWideDisplay(context)) {
			int recyclerWidth = recyclerView.getWidth();
			// Divide the display width by the default columns to get the target column width
			int targetColumnWidth = DisplayUtils.getDisplayWidth(context) / columns;
			int minDiff = Integer.MAX_VALUE;
			int minDiffCols = columns;
			int lastDiff = Integer.MAX_VALUE;
			int currentCols;
			int currentDiff;
			for (int additionalColumns = 0; additionalColumns < 9; additionalColumns++) {
				currentCols = columns + additionalColumns;
				currentDiff = Math.abs((recyclerWidth / (currentCols)) - targetColumnWidth);
				if (currentDiff < minDiff) {
					// This column number brings the actual column width closer to the target width
					minDiff = currentDiff;
					minDiffCols = currentCols;
				} else if (currentDiff > lastDiff) {
					// Bail out after the difference starts rising
					break;
				}
				// Carry this diff forward to compare with the next iteration's diff.
				lastDiff = currentDiff;
			}
			return minDiffCols;
		}
		return columns;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerRef = new WeakReference<>(view);
		// setSpanCount stores the result in columns, so the next computation starts from the
		// adjusted count.
		setSpanCount(computeSpanCount(columns));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		// Until the view is reattached, computeSpanCount returns the count unchanged.
		recyclerRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.columns = spanCount;
	}


	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanCountUpdater(final RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			// removeOnGlobalLayoutListener exists only from API 16; earlier versions use the
			// deprecated name.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(columns));
		}
	}

}
