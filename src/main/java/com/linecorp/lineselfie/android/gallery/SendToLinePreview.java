/*
 * Shows a floating preview of one gallery sticker over the gallery, placed near the cell that was
 * tapped, with actions to toggle its favorite flag, open it in the sticker editor, or hand its
 * cached PNG back to the calling activity as the activity result. initView(Activity,
 * GalleryController) must be called before showPreview, because editing, sending and hiding all
 * rely on the owner and controller it stores. showPreview looks up the child views once, then
 * remembers the sticker and its starting favorite state. hidePreview compares the current state
 * against that snapshot to decide whether the gallery needs reloading.
 */
package com.linecorp.lineselfie.android.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.activity.StickerEditActivity;
import com.linecorp.lineselfie.android.db.common.DBContainer;
import com.linecorp.lineselfie.android.edit.model.StickerInfo;
import com.linecorp.lineselfie.android.gallery.controller.GalleryController;
import com.linecorp.lineselfie.android.helper.HandyAsyncCommandEx;
import com.linecorp.lineselfie.android.helper.HandyAsyncTaskEx;
import com.linecorp.lineselfie.android.helper.ScreenSizeHelper;
import com.linecorp.lineselfie.android.helper.utils.DeviceUtils;
import com.linecorp.lineselfie.android.helper.utils.GraphicUtils;
import com.linecorp.lineselfie.android.imageloader.SelfieImageLoader;
import com.linecorp.lineselfie.android.imageloader.SelfieImageLoader.ImageLoaderType;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.HashMap;

import jp.quatenex.android.commons.lang.LogObject;

public class SendToLinePreview extends FrameLayout {

	static final LogObject LOG = new LogObject("line-selfie");

	/**
	 * Authority passed to FileProvider.getUriForFile when building the shared content URI; it has
	 * to match a provider declared for the app or the lookup throws.
	 */
	private static final String AUTHORITY = "com.linecorp.lineselfie.fileprovider";
	private Activity owner;
	private GalleryController galleryController;

	private View previewLayout;
	private ImageView favoriteImageView;
	private ImageView editImageView;
	private ImageView stickerImageView;
	private TextView sendTextView;

	/**
	 * Set on the first lazy lookup of child views so the listeners are attached only once.
	 */
	boolean initView = false;

	private StickerInfo stickerInfo;
	/**
	 * Favorite state at the moment the preview opened; hidePreview refreshes the gallery only when
	 * the current state differs from it.
	 */
	private boolean originalFavorite;

	public SendToLinePreview(Context context) {
		super(context);
	}

	public SendToLinePreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SendToLinePreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void initView(Activity owner, GalleryController galleryController) {
		this.owner = owner;
		this.galleryController = galleryController;
	}

	private void initView() {
		if (!initView) {
			initView = true;

			previewLayout = findViewById(R.id.gallery_send_preview_layout);
			// Consumes taps on the preview card itself so they don't fall through to this view's
			// own listener, which hides the preview.
			previewLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

			favoriteImageView = (ImageView) findViewById(R.id.gallery_send_favorite_image);
			favoriteImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickFavorite();
				}
			});

			editImageView = (ImageView) findViewById(R.id.gallery_send_edit_image);
			editImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickEdit();
				}
			});

			stickerImageView = (ImageView) findViewById(R.id.gallery_send_sticker_image);

			sendTextView = (TextView) findViewById(R.id.gallery_send_text);
			sendTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickSend();
				}
			});

			// Taps on the area around the card close the preview.
			this.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hidePreview();
				}
			});

		}
	}

	public void showPreview(StickerInfo stickerInfo, Rect viewGlobalRect) {
		initView();
		this.stickerInfo = stickerInfo;
		// Snapshot taken before any toggle so hiding can detect a change.
		this.originalFavorite = stickerInfo.getSaveInfo().isFavorite;

		updateFavoriteImageView();
		updateStickerImageView();

		this.setVisibility(View.VISIBLE);

		// Positioning runs after the view becomes visible and reads the card's current width and
		// height.
		positionLayout(viewGlobalRect);
	}

	public void updateStickerImageView() {
		String pngUri = stickerInfo.getSaveInfo().thumbSquaredPngURI;
		SelfieImageLoader.displayImage(ImageLoaderType.PNG_RESOURCE, pngUri, stickerImageView, false);
	}

	private void updateFavoriteImageView() {
		if (stickerInfo != null) {
			favoriteImageView.setSelected(stickerInfo.getSaveInfo().isFavorite);
		}
	}

	private void hidePreview() {
		this.setVisibility(View.GONE);
		// Reloads the gallery only if the favorite flag actually changed, so a plain
		// open-and-close costs no refresh; stickerInfo is cleared afterward, so the actions need a
		// new showPreview call.
		if (originalFavorite != stickerInfo.getSaveInfo().isFavorite) {
			galleryController.refreshGallery();
		}
		stickerInfo = null;
	}

	private void positionLayout(Rect viewGlobalRect) {
		LOG.debug("clickItem viewGlobalRect" + viewGlobalRect);
		// view position
		Point srcCenter = new Point(viewGlobalRect.left + viewGlobalRect.width() / 2, viewGlobalRect.top
				+ viewGlobalRect.height() / 2);

		final int previewWidth = previewLayout.getWidth();
		final int previewHeight = previewLayout.getHeight();
		int x = srcCenter.x - previewWidth / 2;

		int previewOffsetY = GraphicUtils.dipsToPixels(83.0f);
		// Starts 83dp above the cell centre and subtracts the status bar height, so the value is
		// measured from below the status bar.
		int y = srcCenter.y - previewOffsetY - DeviceUtils.getStatusBarHeight();

		// screen bound adjustment
		int leftRightMargin = GraphicUtils.dipsToPixels(15.0f);
		int topBottomMargin = GraphicUtils.dipsToPixels(25.0f);
		// Clamps the card between the margins: x is first raised to at least leftRightMargin, then
		// its right edge is capped at screen width minus the margin. With a 1080px screen, a 45px
		// margin and a 600px card, a centre of 100 gives x = -200, raised to 45; a centre of 1000
		// gives x = 700, right edge 1300 capped to 1035, so x = 435.
		x = Math.min(Math.max(x, leftRightMargin) + previewWidth, DeviceUtils.getScreenDisplayWidth()
				- leftRightMargin)
				- previewWidth;
		// Same clamp vertically, with the usable height reduced by the status bar.
		y = Math.min(Math.max(y, topBottomMargin) + previewHeight, DeviceUtils.getScreenDisplayHeight()
				- DeviceUtils.getStatusBarHeight() - topBottomMargin)
				- previewHeight;

		LayoutParams params = (LayoutParams) previewLayout.getLayoutParams();
		// The margins only act as absolute offsets when the card is anchored to the top-left.
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.leftMargin = x;
		params.topMargin = y;
		previewLayout.requestLayout();
	}

	public boolean onBackPressed() {
		if (this.getVisibility() == View.VISIBLE) {
			hidePreview();
			return true;
		}
		return false;
	}

	private void onClickFavorite() {
		if (stickerInfo != null) {
			boolean isFavorite = stickerInfo.getSaveInfo().isFavorite;
			isFavorite = !isFavorite;
			// The flag is flipped on the shared StickerInfo in memory and the icon is updated
			// right away; the database write follows on a background task whose result is ignored.
			stickerInfo.getSaveInfo().isFavorite = isFavorite;
			updateFavoriteImageView();

			new HandyAsyncTaskEx(new HandyAsyncCommandEx() {

				@Override
				public void onResult(boolean isCancel, Exception exception) {

				}

				@Override
				public boolean executeExceptionSafely() throws Exception {
					DBContainer dbContainer = new DBContainer();
					// Opens its own DBContainer for this single write and closes it afterward.
					dbContainer.stickerDao.insertOrUpdate(stickerInfo.getId(), stickerInfo.getSaveInfo());
					dbContainer.close();
					return false;
				}

			}).execute();
		}
	}

	protected void onClickEdit() {
		String stickerSetId = stickerInfo.getSaveInfo().stickerSetId;
		String stickerId = stickerInfo.getSaveInfo().stickerId;

		HashMap<Integer, Rect> srcRectMap = new HashMap<Integer, Rect>();
		Rect previewImageRect = new Rect();
		// The preview image's on-screen rectangle, shifted up by the status bar height, is passed
		// to the editor under key 0 as the sticker's source rectangle.
		stickerImageView.getGlobalVisibleRect(previewImageRect);
		int statusBarHeight = ScreenSizeHelper.getStatusBarHeight();
		previewImageRect.top -= statusBarHeight;
		previewImageRect.bottom -= statusBarHeight;
		srcRectMap.put(0, previewImageRect);
		StickerEditActivity.startActivityForDirectEdit(owner, stickerSetId, stickerId, srcRectMap, stickerInfo.getId());
	}

	protected void onClickSend() {
		File file = getExternalShareFile();
		Uri uri = null;
		try {
			// Wraps the cached PNG in a content URI; if the lookup throws, a warning is logged and
			// the result is still delivered, with a null URI.
			uri = FileProvider.getUriForFile(owner, AUTHORITY, file);
		} catch (Exception e) {
			LOG.warn("onClickSend getUriForFile failed!!");
		}

		Intent intent = new Intent();
		intent.setData(uri);
		// Lets the receiving app read the content URI through the grant carried by this intent.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // 0x00000001
		// Returns the URI to whichever activity started the owner, then closes the owner.
		owner.setResult(Activity.RESULT_OK, intent);
		owner.finish();
	}

	private File getExternalShareFile() {
		ImageLoader imageLoader = SelfieImageLoader.getInstance(ImageLoaderType.PNG_RESOURCE);
		DiskCache diskCache = imageLoader.getDiskCache();
		// Looks up the file the PNG image loader saved in its disk cache under the sticker's
		// squared thumbnail URI, the same URI updateStickerImageView displays.
		File file = diskCache.get(stickerInfo.getSaveInfo().thumbSquaredPngURI);
		return file;
	}

}
