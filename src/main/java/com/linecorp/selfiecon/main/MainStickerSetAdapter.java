/*
 * Adapts the shared sticker set list into list rows, each row holding subItemCount sets side by
 * side with equal widths. When no more than two columns fit, the first set in the container
 * becomes a banner row at position 0 and the rest fill the grid rows after it. Data arrives only
 * through notifyDataSetChanged, which reads StickerSetListApi's container; until then both lists
 * are empty and getCount returns 0. The shuffled background indices, banner colors and the
 * banner's rounded drawable are static, so every instance shares them.
 */
package com.linecorp.selfiecon.main;

import android.app.Activity;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.core.controller.StickerResourceName;
import com.linecorp.selfiecon.core.model.StickerSetContainer;
import com.linecorp.selfiecon.core.model.StickerSetModel;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.infra.serverapi.StickerSetListApi;
import com.linecorp.selfiecon.utils.ConstantGapCalculator;
import com.linecorp.selfiecon.utils.NewMarkHelper;
import com.linecorp.selfiecon.utils.ResourceUtils;
import com.linecorp.selfiecon.utils.TouchHelper;
import com.linecorp.selfiecon.utils.graphic.GraphicUtils;
import com.linecorp.selfiecon.utils.imageloader.ImageLoaderType;
import com.linecorp.selfiecon.utils.imageloader.SelficonImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.util.CollectionUtils;

public class MainStickerSetAdapter extends BaseAdapter {
	protected static final LogObject LOG = LogTag.LOG_MAIN;

	/**
	 * Minimum column count, and also the threshold at or below which banner mode is turned on.
	 */
	private static final int DEFAULT_SUB_ITEM_COUNT = 2;
	/**
	 * Multiplier of one unit_dp that is taken off the bottom padding of every row.
	 */
	private static final int VERTICAL_GAP_DIFFERENCE = 5;

	/**
	 * Holds the numbers 1 to 30, possibly shuffled; a set's index picks one of them as the suffix
	 * of its background drawable name.
	 */
	private static List<Integer> bgResList;
	/**
	 * When true, makeRandomBg leaves both shuffled lists in their current order.
	 */
	static boolean lockChangeBg = false;
	private static final int SET_BACKGROUND_COUNT = 30;//리소스 개수
	
	/**
	 * Half of the computed gap, put on both sides of each sub item and row, so two neighbouring
	 * items add up to one full gap.
	 */
	private final int subItemHalfGap;
	private final int subItemCount;
	private List<StickerSetModel> bannerList = new ArrayList<StickerSetModel>();
	private List<StickerSetModel> stickersetList = new ArrayList<StickerSetModel>();
	private Activity owner;
	private View.OnClickListener onStickerSetClickListener;

	private boolean showTopBanner = false;

	public MainStickerSetAdapter(Activity owner, View.OnClickListener onStickerSetClickListener) {
		super();
		this.owner = owner;
		this.onStickerSetClickListener = onStickerSetClickListener;
		int maxItemGap = (int) ResourceUtils.getDimension(R.dimen.main_sticker_series_max_gap);
		int itemWidth = (int) ResourceUtils.getDimension(R.dimen.main_sticker_series_size);
		// Forces at least two columns even when the calculator fits fewer.
		subItemCount = Math.max(ConstantGapCalculator.getParallelItemCount(itemWidth, maxItemGap), DEFAULT_SUB_ITEM_COUNT);

		int gap = ConstantGapCalculator.getGap(itemWidth, subItemCount);
		// Integer division, so an odd gap loses a pixel: a gap of 9 gives 4 per side.
		subItemHalfGap = gap / 2;

		// Filled only while the static field is still null, so later instances reuse the existing
		// and possibly shuffled order.
		if (bgResList == null) {//배경
		 	bgResList = new ArrayList<Integer>();
			for (int i=1; i<=SET_BACKGROUND_COUNT; i++)
				bgResList.add(i);
		}
		
		if (bannerBgColorList == null) {
			bannerBgColorList = new ArrayList<Integer>();
			bannerBgColorList.add(0xffe3e3e3);
			bannerBgColorList.add(0xffabdac7);
			bannerBgColorList.add(0xffe2ecec);
			bannerBgColorList.add(0xfffdeced);
			bannerBgColorList.add(0xfffed5d8);
		}
		
		// Banner mode is fixed at construction; it does not change later.
		if (subItemCount <= DEFAULT_SUB_ITEM_COUNT) {
			// 2개 세로가 되었을때 셀카스티커 최상단에 위치
			showTopBanner = true;
		}
	}
	
	public static void lockRandomBg(boolean lock){
		lockChangeBg = lock;
	}

	/**
	 * Shuffles the static lists in place for all instances; rows already bound keep their old
	 * backgrounds until they are bound again.
	 */
	public void makeRandomBg(){
		if(!lockChangeBg) {
			Collections.shuffle(bgResList);
			Collections.shuffle(bannerBgColorList);
		}
	}
	
	@Override
	public int getCount() {
		// Rows are rounded up: 7 sets in 3 columns give 3 rows, and the last row has two empty
		// slots.
		int count = (int) Math.ceil((double) stickersetList.size() / subItemCount);
		// bannerList has at most one element after notifyDataSetChanged, so this adds 0 or 1.
		if(showTopBanner)	count += bannerList.size();
		return count;
	}

	@Override
	public int getViewTypeCount() {
		return ItemType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		return getItemType(position).ordinal();
	}

	@Override
	public Object getItem(int position) {
		// No item object is exposed; each bound sub item view carries its StickerSetModel as its
		// tag instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the view type ordinal, so every grid row shares the same id.
		return getItemType(position).ordinal();
	}

	public ItemType getItemType(int position) {
		if (position == 0 && showTopBanner) {
			return ItemType.STICKER_SET_BANNER;
		} else {
			return ItemType.STICKER_SET_ITEM;
		}
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ItemType itemType = getItemType(position);
		if (itemType == ItemType.STICKER_SET_BANNER) {
			return getBannerView(position, view, parent);
		} else {
			return getStickerSetView(position, view, parent);
		}
	}
	
	/* 셀카스티커 배너 */
	private View getBannerView(int position, View view, ViewGroup parent) {
		// One dp in pixels, scaled by VERTICAL_GAP_DIFFERENCE below.
		int verticalGapDifference = (int) ResourceUtils.getDimension(R.dimen.unit_dp);

		ViewHolder vh;
		if (view == null) {
			vh = new ViewHolder();
			vh.position = position;
			vh.itemType = ItemType.STICKER_SET_BANNER;

			view = new LinearLayout(parent.getContext());
			vh.bannerView = LayoutInflater.from(owner).inflate(R.layout.main_sticker_set_banner_item, null);
			((LinearLayout) view).addView(vh.bannerView);

			view.setTag(vh);
		} else {
			vh = (ViewHolder) view.getTag();
		}
		int verticalGap = (int) ResourceUtils.getDimension(R.dimen.main_sticker_set_list_vertical_padding);
		int tabListHeight = (int) ResourceUtils.getDimension(R.dimen.main_top_tab_list_height);
		int topBottomPadding = tabListHeight + verticalGap;
		// The top padding leaves room for the top tab list. The bottom padding is one full gap
		// minus 5 dp.
		view.setPadding(subItemHalfGap, topBottomPadding, subItemHalfGap, subItemHalfGap * 2 - verticalGapDifference * VERTICAL_GAP_DIFFERENCE);

		// The banner always shows bannerList's first element.
		setBannerItemProperties(vh.bannerView, 0);
		return view;
	}

	/**
	 * Built once and shared by all instances; only its paint color changes from one bind to the
	 * next.
	 */
	static ShapeDrawable bannerBackgroundDrawable = null;
	private static List<Integer> bannerBgColorList;
	/**
	 * Remembers the last non-zero size of the banner background view, because the view measures 0
	 * until it has been laid out.
	 */
	static int cachedBgViewWidth = 0;
	static int cachedBgViewHeight = 0;
	private void setBannerItemProperties(View view, int idx) {
		// Empty before the first notifyDataSetChanged or when the container list is empty; the
		// view then keeps whatever it showed before.
		if (CollectionUtils.isEmpty(bannerList)) {
			LOG.info("banner : bannerList is zero!!");
		} else {
		StickerSetModel stickerSetModel = bannerList.get(idx);
		String setMasterImageUrl = StickerResourceName.getStickerSetMasterImageUrl(stickerSetModel.stickersetId, stickerSetModel.masterImage);
		ImageView image = (ImageView) view.findViewById(R.id.main_sticker_set_banner_image_view);
		SelficonImageLoader.displayImage(ImageLoaderType.SETMASTER_CACHE, setMasterImageUrl, image);
		TextView text = (TextView) view.findViewById(R.id.main_sticker_set_banner_text_view);
		text.setText(stickerSetModel.displayName);

		//draw round cell
		View bgView = view.findViewById(R.id.main_sticker_set_banner_bg_view);
		if(bgView.getWidth()>0 && bgView.getHeight()>0){
			cachedBgViewWidth = bgView.getWidth();
			cachedBgViewHeight = bgView.getHeight();
		}
		// Skipped on a first bind before layout; the shape is built on a later bind once a size
		// has been cached, using the image and background positions at that moment.
		if (bannerBackgroundDrawable == null && cachedBgViewWidth > 0 && cachedBgViewHeight > 0) {
			Path shapePath = new Path();
			int leftMargin = image.getLeft();
			// Pill shape: two circles 147 dp across joined by a rectangle between their centres.
			// If 147 dp is 441 px and the image's left is 20, the centre is 20 + 220 = 240 and the
			// radius is 220.
			int leftCircleCenter = leftMargin + GraphicUtils.dipsToPixels(147f) / 2;
			int rightCircleCenter = bgView.getRight() - leftMargin - GraphicUtils.dipsToPixels(147f) / 2;
			int circleY = GraphicUtils.dipsToPixels(147f) / 2;
			int radius = GraphicUtils.dipsToPixels(147f) / 2;
			shapePath.addCircle(leftCircleCenter, circleY, radius, Path.Direction.CW);
			shapePath.addRect(leftCircleCenter, 0, rightCircleCenter, radius * 2, Path.Direction.CW);
			shapePath.addCircle(rightCircleCenter, circleY, radius, Path.Direction.CW);
			bannerBackgroundDrawable = new ShapeDrawable(new PathShape(shapePath, cachedBgViewWidth,cachedBgViewHeight));
			bannerBackgroundDrawable.setBounds(0, 0, cachedBgViewWidth, cachedBgViewHeight);
		}
		if (bannerBackgroundDrawable != null) {//redraw int color
			// The color is set on every bind because the drawable is shared; idx is always 0 here,
			// so the banner takes whichever color is first after a shuffle.
			bannerBackgroundDrawable.getPaint().setColor(bannerBgColorList.get(idx));
			bgView.setBackgroundDrawable(bannerBackgroundDrawable);
		}

		view.setOnClickListener(onStickerSetClickListener);
		view.setOnTouchListener(TouchHelper.dimTouchListener);

		// Replaces the view's tag with the model for the click listener; the row's ViewHolder sits
		// on the outer LinearLayout instead.
		view.setTag(stickerSetModel);

		View newMarkView = view.findViewById(R.id.main_sticker_set_sub_item_new);
		// The new mark shows only when both the model flag and the helper agree; when both are
		// false, the helper is told to store false.
		boolean newMark = stickerSetModel.newMark && NewMarkHelper.instance().needToShowNewmark(stickerSetModel.stickersetId);
		newMarkView.setVisibility(newMark ? View.VISIBLE : View.INVISIBLE);
		if(!stickerSetModel.newMark && !NewMarkHelper.instance().needToShowNewmark(stickerSetModel.stickersetId))
			NewMarkHelper.instance().updateNewmark(stickerSetModel.stickersetId, false);
		}
	}
	
	private View getStickerSetView(int position, View view, ViewGroup parent) {
		int verticalGapDifference = (int) ResourceUtils.getDimension(R.dimen.unit_dp);

		ViewHolder vh;
		if (view == null) {
			vh = new ViewHolder();
			vh.position = position;
			vh.itemType = ItemType.STICKER_SET_ITEM;

			view = new LinearLayout(parent.getContext());

			// The number of sub item views is fixed when the row is created, which is why
			// subItemCount is final.
			vh.subItemViews = new View[subItemCount];
			for (int i = 0; i < subItemCount; i++) {

				View subItemView = LayoutInflater.from(owner).inflate(R.layout.main_sticker_set_list_sub_item, null);
				((LinearLayout) view).addView(subItemView);
				setSubItemLayoutProperties(subItemView, i);
				vh.subItemViews[i] = subItemView;
			}
			view.setTag(vh);
		} else {
			vh = (ViewHolder) view.getTag();
		}
		int verticalGap = (int) ResourceUtils.getDimension(R.dimen.main_sticker_set_list_vertical_padding);
		int tabListHeight = (int) ResourceUtils.getDimension(R.dimen.main_top_tab_list_height);
		// Only the first row gets the tab-height top padding, and only when there is no banner row
		// to take that space.
		int topBottomPadding = !showTopBanner && position == 0 ? tabListHeight + verticalGap : 0;
		view.setPadding(subItemHalfGap, topBottomPadding, subItemHalfGap, subItemHalfGap * 2 - verticalGapDifference * VERTICAL_GAP_DIFFERENCE);

		int subIdx = 0;
		for (View v : vh.subItemViews) {
			if(showTopBanner){
				// With 2 columns, row 1 shows sets 0 and 1 and row 2 shows sets 2 and 3.
				setSubItemProperties(v,(position-1) * subItemCount + subIdx++);//banner 가 index를 차지하고 있기 때문에 -1
			}else{
				setSubItemProperties(v,position * subItemCount + subIdx++);
			}
		}
		return view;
	}

	private void setSubItemLayoutProperties(View subItemView, int childPosition) {
		// The layout params exist only because the view was already added to the LinearLayout, so
		// this call must come after addView.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) subItemView.getLayoutParams();
		// Equal weights split the row width evenly among the sub items.
		lp.weight = 1f;
		subItemView.setPadding(subItemHalfGap, 0, subItemHalfGap, 0);
	}

	private void setSubItemProperties(View view, int idx) {
		ImageView image = (ImageView) view.findViewById(R.id.main_sticker_set_list_sub_item_image_view);
		// Slots past the end of the list stay INVISIBLE so they still take up their space. The
		// pending load is cancelled so that a recycled view is not filled later.
		if (idx >= stickersetList.size()) {
			view.setVisibility(View.INVISIBLE);
			view.setEnabled(false);

			view.setOnClickListener(null);
			view.setOnTouchListener(null);

			SelficonImageLoader.cancelDisplayImage(ImageLoaderType.SETMASTER_CACHE, image);
			
			image.setImageDrawable(null);
			image.setBackgroundDrawable(null);

		} else {
			view.setVisibility(View.VISIBLE);
			view.setEnabled(true);
			image = (ImageView) view.findViewById(R.id.main_sticker_set_list_sub_item_image_view);

			StickerSetModel stickerSetModel = stickersetList.get(idx);
			String setMasterImageUrl = StickerResourceName.getStickerSetMasterImageUrl(stickerSetModel.stickersetId, stickerSetModel.masterImage);
			SelficonImageLoader.displayImage(ImageLoaderType.SETMASTER_CACHE, setMasterImageUrl, image);
			// The index wraps modulo 30 and the value is zero-padded: if idx 31 maps to
			// bgResList.get(1) and that holds 7, the name is "set_bg_07".
			image.setBackgroundResource(ResourceUtils.getDrawableResourceIdByName("set_bg_" + String.format("%02d", bgResList.get(idx%SET_BACKGROUND_COUNT) )));
			TextView text = (TextView) view.findViewById(R.id.main_sticker_set_list_sub_item_text_view);
			text.setText(stickerSetModel.displayName);

			view.setOnClickListener(onStickerSetClickListener);
			view.setOnTouchListener(TouchHelper.dimTouchListener);

			view.setTag(stickerSetModel);

			View newMarkView = view.findViewById(R.id.main_sticker_set_sub_item_new);
			boolean newMark = stickerSetModel.newMark && NewMarkHelper.instance().needToShowNewmark(stickerSetModel.stickersetId);
			newMarkView.setVisibility(newMark ? View.VISIBLE : View.INVISIBLE);
			if(!stickerSetModel.newMark && !NewMarkHelper.instance().needToShowNewmark(stickerSetModel.stickersetId))
				NewMarkHelper.instance().updateNewmark(stickerSetModel.stickersetId, false);
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// If the container's list is null, the current lists are kept.
		StickerSetContainer container = StickerSetListApi.getInstance().getContainer();
		if(container.stickersetList != null){
			if(showTopBanner){
				if(!CollectionUtils.isEmpty(container.stickersetList)){
					// The first set becomes the banner and the rest fill the grid; both are
					// subList views of the container's list.
					bannerList = container.stickersetList.subList(0, 1);
					stickersetList = container.stickersetList.subList(1, container.stickersetList.size());
				}else{
					// An empty container leaves no banner, so getCount adds nothing for it.
					bannerList = new ArrayList<StickerSetModel>();
					stickersetList = container.stickersetList;
				}
			}else{
				stickersetList = container.stickersetList;
			}
		}
		
		super.notifyDataSetChanged();
	}

	/**
	 * Attached to each row's LinearLayout. position is recorded when the row is created and is not
	 * updated when the row is reused.
	 */
	public class ViewHolder {
		ItemType itemType;
		int position;
		View[] subItemViews;
		View bannerView;
	}

	/**
	 * The ordinals serve as view types and item ids, so they must stay below getViewTypeCount.
	 */
	enum ItemType {
		STICKER_SET_BANNER, STICKER_SET_ITEM
	}
}
