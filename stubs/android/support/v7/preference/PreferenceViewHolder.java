// Stands in for the support library's PreferenceViewHolder, which Maven Central doesn't serve.
package android.support.v7.preference;

import android.view.View;

/**
 * Unlike the support class, not a RecyclerView.ViewHolder.
 */
public class PreferenceViewHolder {

	public final View itemView;

	PreferenceViewHolder(View itemView) {

		this.itemView = itemView;

	}

	public View findViewById(int id) {

		return itemView.findViewById(id);

	}

}
