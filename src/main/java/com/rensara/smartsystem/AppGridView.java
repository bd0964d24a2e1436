/*
 * Shows the promoted app list from SmartSystem as a full-screen grid under a title bar with a back
 * button, with cells built by AppGridAdapter. A tap redraws the grid and hands the item to
 * SmartSystemHelper.openPromo and SmartSystem.openScreenUrl. It then passes the id and label to
 * saveClickId, the same pair the adapter checks for its badge. When enabledFlag is "y", a notice
 * saying which market the links lead to is overlaid at the bottom. A showgrid report is sent once
 * the screen is set up with at least one item.
 */
package com.rensara.smartsystem;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class AppGridView extends Activity {

	private GridView gridView = null;
	/**
	 * This is the same list instance given to the adapter, so a tapped position indexes exactly
	 * the item that cell displays.
	 */
	private List<ItemData> apps = null;
	private AppGridAdapter adapter = null;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title comes from a static field read once here; later changes to that field do not
		// update an open screen.
		String defaultTitle = SmartSystemHelper.defaultCategory;
		FrameLayout rootLayout = new FrameLayout(this);
		// content layout
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundDrawable(DrawableLoader
				.loadDrawable(this, "mbappsl_dialog_bg.png"));
		// bar layout
		FrameLayout bar = new FrameLayout(this);
		// The 50 dp bar sits at the top of the vertical content layout, with a 5 dp gap before the
		// grid.
		LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, SmartSystemHelper.dpToPx(this,
						50.0F));
		barParams.bottomMargin = SmartSystemHelper.dpToPx(this,
				5.0F);
		bar.setLayoutParams(barParams);
		bar.setBackgroundDrawable(DrawableLoader.loadDrawable(this, "mbappsl_bar_bg.png"));
		// back button
		ImageView back = new ImageView(this);
		back.setImageDrawable(DrawableLoader.loadDrawable(this, "mbappsl_bar_back.png"));
		FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(
				SmartSystemHelper.dpToPx(this, 50.0F),
				SmartSystemHelper.dpToPx(this, 50.0F));
		backParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		back.setLayoutParams(backParams);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppGridView.this.finish();
			}
		});
		bar.addView(back);
		// title
		TextView titleView = new TextView(this);
		titleView.setText(defaultTitle);
		titleView.setTextSize(20);
		titleView.setTextColor(Color.WHITE);
		FrameLayout.LayoutParams title_params = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		title_params.gravity = Gravity.CENTER;
		titleView.setLayoutParams(title_params);
		bar.addView(titleView);

		layout.addView(bar);
		// grid view
		gridView = new GridView(this);
		LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imgParams.gravity = Gravity.CENTER;
		gridView.setLayoutParams(imgParams);
		// AUTO_FIT with a 105 dp column width fits as many columns as the width allows, and each
		// 95 dp cell box is centered in its column. For example, a 360 dp wide screen gives 360 /
		// 105 = 3 columns.
		gridView.setNumColumns(GridView.AUTO_FIT);
		gridView.setColumnWidth(SmartSystemHelper.dpToPx(this, 105.0F));
		// A fully transparent selector hides the default highlight when a cell is pressed.
		gridView.setSelector(new ColorDrawable(0));
		apps = SmartSystem.getInstance().getAppList();
		adapter = new AppGridAdapter(this, apps);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Redrawing makes every visible cell go through getView again, which re-runs the
				// badge check.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				ItemData app = apps.get(position);
				SmartSystemHelper.openPromo(AppGridView.this, app);
				SmartSystem.getInstance().openScreenUrl(AppGridView.this, app,
						"clickgrid");
				// The click is recorded after the promo and screen URL calls. It uses the same id
				// and label pair that AppGridAdapter passes to isClickIdDifferent.
				SmartSystemHelper.saveClickId(AppGridView.this,
						Integer.parseInt(app.getId()), app.getLabel());
			}
		});
		layout.addView(gridView);

		rootLayout.addView(layout);

		// The notice is added to the FrameLayout after the content, so it is drawn over the grid.
		// It is anchored at the bottom with a 6 dp margin on every side.
		if (SmartSystemHelper.enabledFlag.equals("y")) {
			TextView tips = new TextView(this);
			String marketName = SmartSystemHelper.marketName;
			// marketName is compared ignoring case. Any value matching neither of the first two
			// names, empty included, falls to the last branch.
			if (marketName.equalsIgnoreCase("samsung")) { //Samsung
				tips.setText("Tips: All contents on this page will redirect you to Samsung Market.");
			} else if (marketName.equalsIgnoreCase("amazon")){ //Amazon
				tips.setText("Tips: All contents on this page will redirect you to Amazon Market.");
			}else { //Google
				tips.setText("Tips: All contents on this page will redirect you to Google Play Market.");
			}
			tips.setTextSize(16.0F);
			tips.setTextColor(Color.WHITE);
			tips.setLineSpacing(3.0F, 1.2F);
			FrameLayout.LayoutParams tipParams = new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			tipParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
			int margin = SmartSystemHelper.dpToPx(this, 6.0F);
			tipParams.setMargins(margin, margin, margin, margin);
			tips.setLayoutParams(tipParams);
			// The nine-patch background stretches around the text plus its 8 dp padding.
			tips.setBackgroundDrawable(DrawableLoader.loadNinePatchDrawable(this,
					"mbappsl_tips_bg.9.png"));
			tips.setGravity(Gravity.CENTER_VERTICAL);
			int tipsPadding = SmartSystemHelper.dpToPx(this, 8.0F);
			tips.setPadding(tipsPadding, tipsPadding, tipsPadding, tipsPadding);
			
			rootLayout.addView(tips);
		}

		setContentView(rootLayout);
		// The show event is reported only when there is at least one item; a null or empty list
		// skips it.
		if (apps != null && apps.size() > 0) {
			SmartSystemHelper.reportClick(AppGridView.this, "showgrid");
		}
	}
}
