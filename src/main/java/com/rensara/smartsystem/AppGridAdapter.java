/*
 * Supplies the grid cells for a list of ItemData entries. Each getView call builds a new cell: a
 * fixed-size box holding a centered icon, an optional "new" badge and a caption. The list is held
 * by reference, so the grid shows changes to it after notifyDataSetChanged. Icons come from
 * PromoPanelManager, and the badge depends on SmartSystemHelper.isClickIdDifferent.
 */
package com.rensara.smartsystem;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class AppGridAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Shared by reference with the caller, and getCount, getItem and getView all index into it. It
	 * must therefore be non-null before the adapter is attached to a grid.
	 */
	private List<ItemData> items = null;

	public AppGridAdapter(Context context, List<ItemData> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id only stays tied to an item while the list order
		// is unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// root view
		LinearLayout rootView = new LinearLayout(context);
		// The root centers the fixed 95x95 dp box inside whatever column width the grid gives it.
		rootView.setOrientation(LinearLayout.VERTICAL);
		rootView.setGravity(Gravity.CENTER);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				SmartSystemHelper.dpToPx(context, 95.0F),
				SmartSystemHelper.dpToPx(context, 95.0F)));

		ItemData app = items.get(position);
		// image
		FrameLayout imagePanel = new FrameLayout(context);
		// The image area takes the top 70 dp of the 95 dp box, leaving the remaining 25 dp for the
		// caption.
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
				SmartSystemHelper.dpToPx(context, 95.0F),
				SmartSystemHelper.dpToPx(context, 70.0F));
		imageParams.gravity = Gravity.CENTER;
		imagePanel.setLayoutParams(imageParams);

		ImageView image = PromoPanelManager.getInstance().loadImageView(
				context, app.getImageName());
		FrameLayout.LayoutParams appimgParams = new FrameLayout.LayoutParams(
				SmartSystemHelper.dpToPx(context, 55.0F),
				SmartSystemHelper.dpToPx(context, 55.0F));
		// The 55 dp icon sits bottom-centered with a 5 dp gap, which keeps the top-right corner of
		// the 95x70 panel free for the badge.
		appimgParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
		appimgParams.bottomMargin = SmartSystemHelper.dpToPx(context,
				5.0F);
		image.setLayoutParams(appimgParams);
		imagePanel.addView(image);
		// add new FLAG
		if (SmartSystemHelper.isClickIdDifferent(
				Integer.parseInt(app.getId()), app.getLabel())) {
			ImageView appnewImg = new ImageView(context);
			appnewImg.setImageDrawable(DrawableLoader.loadDrawable(context,
					"mbappsl_app_new.png"));
			FrameLayout.LayoutParams newParams1 = new FrameLayout.LayoutParams(
					SmartSystemHelper.dpToPx(context, 40.0F),
					SmartSystemHelper
							.dpToPx(context, 20.0F));
			newParams1.gravity = Gravity.RIGHT | Gravity.TOP;
			appnewImg.setLayoutParams(newParams1);
			imagePanel.addView(appnewImg);
		}
		layout.addView(imagePanel);
		// name
		TextView name = new TextView(context);
		// Names use '|' to mark a line break, and it is swapped for a newline before the text is
		// set.
		name.setText(app.getName().replace("|", "\n"));
		name.setTextColor(Color.WHITE);
		name.setTextSize(13.0F);
		name.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		name.setSingleLine(true);
		name.setHorizontalFadingEdgeEnabled(true);
		LinearLayout.LayoutParams nameparams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		nameparams.gravity = Gravity.CENTER_HORIZONTAL;
		name.setLayoutParams(nameparams);
		layout.addView(name);
		rootView.addView(layout);

		return rootView;

	}
}
