// Stands in for the support library's GridLayoutManager, which Maven Central doesn't serve: only its span count.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {

	private int spanCount;

	public GridLayoutManager(Context context, int spanCount) {

		setSpanCount(spanCount);

	}

	public int getSpanCount() {

		return spanCount;

	}

	public void setSpanCount(int spanCount) {

		this.spanCount = spanCount;

	} //setSpanCount()

}
