// Stands in for the support library's RecyclerView, which Maven Central doesn't serve: only its layout manager's window hooks.
package android.support.v7.widget;

import android.content.Context;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {

	private LayoutManager layout;
	private final Recycler recycler = new Recycler();

	public RecyclerView(Context context) {

		super(context);

	}

	public void setLayoutManager(LayoutManager layout) {

		this.layout = layout;
		requestLayout();

	} //setLayoutManager()

	public LayoutManager getLayoutManager() {

		return layout;

	}

	@Override
	protected void onAttachedToWindow() {

		super.onAttachedToWindow();

		if (layout != null) {

			layout.onAttachedToWindow(this);

		} //if (layout present)

	} //onAttachedToWindow()

	@Override
	protected void onDetachedFromWindow() {

		super.onDetachedFromWindow();

		if (layout != null) {

			layout.onDetachedFromWindow(this, recycler);

		} //if (layout present)

	} //onDetachedFromWindow()

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

	}

	public abstract static class LayoutManager {

		public void onAttachedToWindow(RecyclerView view) {

		}

		public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {

		}

	} //class LayoutManager

	public final class Recycler {

	} //class Recycler

}
