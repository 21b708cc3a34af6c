/*
 * Builds a vertical board with a seven-column grid of every emoji from EmojiUtil.getFaces(),
 * followed by a single backspace cell. The adapter reports one more item than there are faces. The
 * grid's click handler and the adapter's getView share one test, position < faces.size():
 * positions below it are emoji drawn as text, and the last position is the delete icon. Taps go to
 * the listener given to setOnOperationListener. The constructor adds no child, so nothing appears
 * until showLayout is called.
 */
package com.renvovan.rainbowchat.logic.chat_root.face;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvovan.rainbowchat.logic.chat_root.model.FaceEntity;

import java.util.List;

/**
 * The emoji board: a grid of the emoji of {@link EmojiUtil}, then a backspace key. A tap is told to
 * the {@link FaceOnOperationListener}.
 */
public class FaceBoardView extends LinearLayout {
	private static final int COLUMNS = 7;

	/**
	 * Read once at construction, and adapter positions index straight into it, so the backspace
	 * cell's position equals faces.size().
	 */
	private final List<FaceEntity> faces = EmojiUtil.getFaces();
	private GridView grid;
	private FaceOnOperationListener onOperationListener;

	public FaceBoardView(Context context) {
		this(context, null);
	}

	public FaceBoardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setOnOperationListener(FaceOnOperationListener onOperationListener) {
		this.onOperationListener = onOperationListener;
	}

	/** Shows the board (built on first use). */
	public void showLayout() {
		// The grid is built only on the first call, so later calls just make it visible again
		// without adding a second grid.
		if (grid == null) {
			grid = new GridView(getContext());
			grid.setNumColumns(COLUMNS);
			grid.setAdapter(new FacesAdapter());
			// The listener is read when the tap happens, so one set after showLayout still gets
			// taps; with none set, taps are dropped.
			grid.setOnItemClickListener((parent, view, position, id) -> {
				if (onOperationListener == null)
					return;
				// With 3 faces, positions 0 to 2 select an emoji and position 3 is backspace.
				if (position < faces.size())
					onOperationListener.selectedIEmoji(faces.get(position));
				else
					onOperationListener.selectedBackSpaceInIEmoji();
			});
			addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		grid.setVisibility(VISIBLE);
	}

	public interface FaceOnOperationListener {
		void selectedIEmoji(FaceEntity iEmoji);

		void selectedBackSpaceInIEmoji();
	}

	private class FacesAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return faces.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position < faces.size() ? faces.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// There are two view types so the grid never hands a recycled emoji TextView to the
			// backspace cell, or the reverse.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return position < faces.size() ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position < faces.size()) {
				// The instanceof test also handles a null convertView, which gets a new cell.
				TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
				cell.setGravity(Gravity.CENTER);
				cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
				// The cell shows the character EmojiUtil maps from the placeholder, while the
				// content description keeps the placeholder text itself.
				cell.setText(EmojiUtil.getEmojiChar(faces.get(position).getDesc()));
				cell.setContentDescription(faces.get(position).getDesc());
				return cell;
			}
			ImageView key = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(parent.getContext());
			key.setImageResource(android.R.drawable.ic_input_delete);
			key.setScaleType(ImageView.ScaleType.CENTER);
			return key;
		}
	}
}
