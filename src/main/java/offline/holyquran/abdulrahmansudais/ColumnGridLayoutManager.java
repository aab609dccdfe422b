package offline.holyquran.abdulrahmansudais;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that picks its span count from the RecyclerView width when adaptive columns
 * are enabled.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Weak, so the manager does not keep a detached view alive.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

	protected int minimumSpanCount;

	/**
	 * Creates a grid layout manager with the given initial number of spans.
	 */
	public ColumnGridLayoutManager(Context context, int spanCount) {

		super(context, spanCount);

	}

	/**
	 * Determines the number of spans based on the available width and a desired column width
	 * derived from the given minimum number of spans.
	 * 
	 * @param minimumSpanCount
	 *            The minimum number of spans.
	 * @return The appropriate number of spans.
	 */
	protected final int computeSpanCount(int minimumSpanCount) {

		RecyclerView recyclerView = recyclerViewRef.get();

		if (recyclerView == null) {

			return minimumSpanCount;

		}

		// Width is 0 before the first layout. The listener recomputes once the width is known.
		if (recyclerView.getWidth() == 0) {

			// Wait for the global layout to complete
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));

			return minimumSpanCount;

		}

		Context context = recyclerView.getContext();

		if (ScreenUtils.useAdaptiveColumns(context)) {

			int visualWidth = recyclerView.getWidth();

			// Desired column width for the minimum number of spans
			int columnWidth = ScreenUtils.getReferenceWidth(context) / minimumSpanCount;

			int bestDiff = Integer.MAX_VALUE;
			int bestSpanCount = minimumSpanCount;
			int previousDiff = Integer.MAX_VALUE;

			// Try up to nine span counts, stopping as soon as the fit gets worse
			for (int extraSpans = 0; extraSpans < 9; extraSpans++) {

				int spanCount = minimumSpanCount + extraSpans;

				int diff = Math.abs(visualWidth / spanCount - columnWidth);

				// On a tie, the smaller count is kept.
				if (diff < bestDiff) {

					bestSpanCount = spanCount;
					bestDiff = diff;

				}
				else if (diff > previousDiff) {

					return bestSpanCount;

				}

				previousDiff = diff;

			}

			return bestSpanCount;

		}

		return minimumSpanCount;
		
	}
	
	@Override
	public void onAttachedToWindow(RecyclerView view) {
		
		super.onAttachedToWindow(view);
		
		recyclerViewRef = new WeakReference(view);
		
		// The grid gets the computed count while the stored minimum stays for the next computation.
		super.setSpanCount(computeSpanCount(minimumSpanCount));
		
	}
	
	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		
		super.onDetachedFromWindow(view, recycler);
		
		recyclerViewRef = new WeakReference(null);
		
	}
	
	@Override
	public void setSpanCount(int spanCount) {

		super.setSpanCount(spanCount);

		minimumSpanCount = spanCount;
		
	}

	/**
	 * After the global layout of the view, we can now calculate the span column with and set the
	 * number of columns accordingly.
	 */
	protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public SpanCountLayoutListener(RecyclerView recyclerView) {

			this.recyclerView = recyclerView;

		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {

			// removeOnGlobalLayoutListener exists only from API 16.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				
				// The listener removes itself first so the relayout from the span change does not
				// call it again.
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
			}
			else {
				
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				
			}

			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(minimumSpanCount));

		}
		
	}

}
