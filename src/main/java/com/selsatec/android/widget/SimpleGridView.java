/*
 * Builds a grid from a fixed list of DefaultElementDTO items, each shown as a centered TextView
 * with its icon above the label. The adapter reads the list passed in directly, so the list's size
 * and order decide the cells. A tap looks up the item at the same position and runs its action
 * with a null argument.
 */
package com.selsatec.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.List;

/** A grid of icon-and-label cells; tapping one runs its action. */
public class SimpleGridView extends GridView {
	public static class DefaultElementDTO {
		private final Action action;
		private final String text;
		private final Drawable icon;

		public DefaultElementDTO(Action action, String text, Drawable icon) {
			this.action = action;
			this.text = text;
			this.icon = icon;
		}

		public Action getAction() {
			return action;
		}

		public String getText() {
			return text;
		}

		public Drawable getIcon() {
			return icon;
		}
	}

	public SimpleGridView(Context context, int numColumns, final List<DefaultElementDTO> elements) {
		super(context);
		setNumColumns(numColumns);
		setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return elements.size();
			}

			@Override
			public Object getItem(int position) {
				return elements.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled TextView is reused, and its gravity, text and icon are all set again,
				// so nothing from an earlier cell is left on it.
				TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
				DefaultElementDTO e = elements.get(position);
				cell.setGravity(Gravity.CENTER);
				cell.setText(e.getText());
				cell.setCompoundDrawablesWithIntrinsicBounds(null, e.getIcon(), null, null);
				return cell;
			}
		});
		setOnItemClickListener((parent, view, position, id) -> {
			Action action = elements.get(position).getAction();
			// Items without an action are shown but do nothing when tapped.
			if (action != null)
				action.actionPerformed(null);
		});
	}
}
