/*
 * Builds one list row per ItemData entirely in code, with no XML layouts. Each row has an icon
 * with an optional "new" badge, then a fixed-width text column holding the name and description,
 * then optional download and goto icons, and a divider line underneath. The item's extra field is
 * a binary string whose bits choose which optional icons appear. Sizes are given in dp and
 * converted through SmartSystemHelper.dpToPx.
 */
package com.rensara.smartsystem;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class ItemAdapter extends BaseAdapter {

	private Context context = null;
	/**
	 * The adapter holds this list by reference, so changes to it show up on the next redraw.
	 */
	private List<ItemData> items = null;
	
	public ItemAdapter(Context context,List<ItemData> items) {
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
		// Row ids are just positions, so an id is not stable if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so a full view tree is built on every call.
		LinearLayout mainLinear = new LinearLayout(context);
		mainLinear.setOrientation(LinearLayout.VERTICAL);
		int padding = SmartSystemHelper.dpToPx(context, 5);
		mainLinear.setPadding(padding, padding, padding, 0);
		ItemData item = items.get(position);
		// extra is parsed in base 2. For example "101" gives 5: bit 4 shows the love icon, bit 1
		// shows the goto arrow, and bit 2 (download) stays off. Text that is not binary throws
		// NumberFormatException.
		int flag = Integer.parseInt(item.getExtra(),2);
		LinearLayout linear = new LinearLayout(context);
		linear.setOrientation(LinearLayout.HORIZONTAL);
		//图标
		FrameLayout frameLayout = new FrameLayout(context);
		LinearLayout.LayoutParams layoutParams = 
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		frameLayout.setLayoutParams(layoutParams);		
		ImageView imageView = PromoPanelManager.getInstance().loadImageView(context, item.getImageName());
		FrameLayout.LayoutParams layoutParamsImage = 
					new FrameLayout.LayoutParams(SmartSystemHelper.dpToPx(context,55), SmartSystemHelper.dpToPx(context,55));
		imageView.setLayoutParams(layoutParamsImage);
		// The gravity is set on the same params object that was just assigned, so it still takes
		// effect when the view is laid out.
		layoutParamsImage.gravity = Gravity.CENTER;
		frameLayout.addView(imageView);
		// The item id must be a decimal integer. The badge is added only when isClickIdDifferent
		// returns true for this id and label.
		if(SmartSystemHelper.isClickIdDifferent(Integer.parseInt(item.getId()), item.getLabel())){
			ImageView ivNew = new ImageView(context);
			ivNew.setImageDrawable(DrawableLoader.loadDrawable(context,"mbappsl_new_point.png"));
			FrameLayout.LayoutParams layoutParamsImageNew = 
						new FrameLayout.LayoutParams(SmartSystemHelper.dpToPx(context,30), SmartSystemHelper.dpToPx(context,30));
			// Added second in the FrameLayout, so the badge is drawn over the top-left corner of
			// the icon.
			layoutParamsImageNew.gravity = Gravity.LEFT|Gravity.TOP;
			ivNew.setLayoutParams(layoutParamsImageNew);
			frameLayout.addView(ivNew);
		}
		linear.addView(frameLayout);
		//文本
		{
			LinearLayout linearText = new LinearLayout(context);
			linearText.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams layoutParamsText = 
						new LinearLayout.LayoutParams(SmartSystemHelper.dpToPx(context,145), LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParamsText.leftMargin = SmartSystemHelper.dpToPx(context,5);
			layoutParamsText.gravity = Gravity.CENTER_VERTICAL;
			linearText.setLayoutParams(layoutParamsText);		
			TextView textView = new TextView(context);
			// A '|' in the name becomes a line break; the description below does the same.
			textView.setText(item.getName().replace("|", "\n"));
			textView.setTextColor(Color.BLACK);
			textView.setTextSize(17);
			textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			linearText.addView(textView);
			LinearLayout linearDesc = new LinearLayout(context);
			linearDesc.setOrientation(LinearLayout.HORIZONTAL);
			linearDesc.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			// Bit 4 of extra places a small love icon in front of the description.
			if((flag&4)>0){
				ImageView ivLove = new ImageView(context);
				ivLove.setImageDrawable(DrawableLoader.loadDrawable(context,"mbappsl_love.png"));
				LinearLayout.LayoutParams layoutParamsLove = 
							new LinearLayout.LayoutParams(SmartSystemHelper.dpToPx(context,16), SmartSystemHelper.dpToPx(context,16));
				layoutParamsLove.gravity = Gravity.CENTER;
				ivLove.setLayoutParams(layoutParamsLove);
				linearDesc.addView(ivLove);
			}
			TextView tvDesc = new TextView(context);
			tvDesc.setText(item.getDesc().replace("|", "\n"));
			tvDesc.setTextColor(0xff666666);
			tvDesc.setTextSize(16);
			LinearLayout.LayoutParams layoutParamsDesc = 
						new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParamsDesc.gravity = Gravity.CENTER_VERTICAL;
			layoutParamsDesc.leftMargin = SmartSystemHelper.dpToPx(context,2);
			tvDesc.setLayoutParams(layoutParamsDesc);
			linearDesc.addView(tvDesc);
			linearText.addView(linearDesc);
			linear.addView(linearText);
		}
		//下载
		if((flag&2)>0){
			ImageView ivLoad = new ImageView(context);
			ivLoad.setImageDrawable(DrawableLoader.loadDrawable(context,"mbappsl_download.png"));
			LinearLayout.LayoutParams layoutParamsLoad = 
						new LinearLayout.LayoutParams(SmartSystemHelper.dpToPx(context,40), SmartSystemHelper.dpToPx(context,40));
			layoutParamsLoad.gravity = Gravity.CENTER;
			ivLoad.setLayoutParams(layoutParamsLoad);
			linear.addView(ivLoad);
		}
		//查看
		if((flag&1)>0){
			ImageView ivGoto = new ImageView(context);
			ivGoto.setImageDrawable(DrawableLoader.loadDrawable(context,"mbappsl_goto.png"));
			LinearLayout.LayoutParams layoutParamsGoto = 
						new LinearLayout.LayoutParams(SmartSystemHelper.dpToPx(context,30), SmartSystemHelper.dpToPx(context,30));
			layoutParamsGoto.gravity = Gravity.CENTER;
			ivGoto.setLayoutParams(layoutParamsGoto);
			linear.addView(ivGoto);
		}
		mainLinear.addView(linear);
		//分割线
		ImageView ivCutline = new ImageView(context);
		ivCutline.setBackgroundDrawable(DrawableLoader.loadDrawable(context,"mbappsl_list_cutline.png"));
		LinearLayout.LayoutParams layoutParamsCutline = 
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, SmartSystemHelper.dpToPx(context,2));
		layoutParamsCutline.topMargin = SmartSystemHelper.dpToPx(context,5);
		ivCutline.setLayoutParams(layoutParamsCutline);
		mainLinear.addView(ivCutline);
		
		
		return mainLinear;
	}

}
