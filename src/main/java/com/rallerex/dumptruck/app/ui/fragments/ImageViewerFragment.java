/*
 * Shows one cached image from a list passed in through template data, with its name, size and
 * favorite marker, and slides between images when the selected index changes. setUiTemplateValues
 * reads the records, index and labels from templateData and hands the records to a
 * CustomImageViewControl. It then either sets the active item directly or plays an out-animation,
 * whose listener plays the matching in-animation and sets the new item. Swipes only dispatch
 * PREVIOUS_IMAGE or NEXT_IMAGE events; within this class the shown image changes only in
 * setUiTemplateValues. The image control is registered with the Controller in onCreateView and
 * removed in onDestroyView.
 */
package com.rallerex.dumptruck.app.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.control.Controller;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.event.FilterValue;
import com.rallerex.dumptruck.app.core.event.MessageReceiverFilter;
import com.rallerex.dumptruck.app.core.messaging.DTMessageManager;
import com.rallerex.dumptruck.app.model.cache.CacheRecord;
import com.rallerex.dumptruck.app.ui.BaseActivity;
import com.rallerex.dumptruck.app.ui.SwipeListener;
import com.rallerex.dumptruck.app.ui.viewer.CustomImageView;
import com.rallerex.dumptruck.app.ui.viewer.CustomImageViewControl;
import com.rallerex.dumptruck.app.util.Helper;
import com.rallerex.dumptruck.app.util.UiUtil;

import java.util.ArrayList;
import java.util.List;

@MessageReceiverFilter(FilterValue.IMAGE_VIEWER)
public class ImageViewerFragment extends ItemsFragment<CacheRecord> implements SwipeListener {

	/**
	 * Record at activeImageNo from the last non-empty record list; it stays null until such a list
	 * arrives, and it backs both sharing and deleting.
	 */
	private CacheRecord currentImageRecord;

	private CustomImageViewControl mImageViewControl;
	private Animation mInFromLeftAnimation;
	private Animation mOutToLeftAnimation;
	private Animation mInFromRightAnimation;
	private Animation mOutToRightAnimation;
	private Animation mInFromBottomAnimation;
	private Animation mOutToBottomAnimation;

	private RelativeLayout slidingRelativeLayout;
	private MenuItem favoriteActionMenuItem;

	/**
	 * A value of -1 means no image has been shown yet; setUiTemplateValues compares the old and
	 * new values to choose the slide direction.
	 */
	private int activeImageNo = -1;
	private String displayedFileName;
	private ViewGroup mImgInfo;
	private TextView mImageName;
	private TextView mImageSize;
	private ImageView mImgFavorite;
	/**
	 * Copies the current record's favorite flag so onPrepareOptionsMenu can pick the star icon
	 * when the menu is rebuilt.
	 */
	private boolean isFavoriteStarYellow;

	/**
	 * Kept so onDestroyView can dismiss a dialog that is still open.
	 */
	private Dialog mDeleteDialog;

	@Override
	protected void initializeMixPanelVars(BaseActivity activity) {
		super.initializeMixPanelVars(activity);
		RegisterFragmentWithMixPanel = true;
		MixPanelStringIdentifier = "image preview";
		lvt = BaseActivity.ShowListVSThumb.Neither;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// The menu must contain menu_favorite and menu_share, as both items are used without null
		// checks.
		favoriteActionMenuItem = menu.findItem(R.id.menu_favorite);
		MenuItem shareItem = menu.findItem(R.id.menu_share);

		if (isFavoriteStarYellow) {
			favoriteActionMenuItem.setIcon(getResources().getDrawable(R.drawable.empty_star_yellow));
		} else {
			favoriteActionMenuItem.setIcon(getResources().getDrawable(R.drawable.empty_star_border));
		}
		CacheRecord shareRecord = getShareRecord();
		if (!checkSelectedRecordReadyToShare(shareRecord)) {
			shareItem.setVisible(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		final View rootView = inflater.inflate(R.layout.imageviewer, container, false);

		slidingRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.slidingView);

		CustomImageView mCustomImageView = (CustomImageView) rootView.findViewById(R.id.custom_image);
		// Swipes come back through left2right and right2left below.
		mCustomImageView.setSwipeListener(this);
		mCustomImageView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				DTMessageManager.dispatchFilteredNavigationEvent(FilterValue.MAIN, EventType.FULL_SCREEN_IMAGE, null);
			}
		});
		View spinner = rootView.findViewById(R.id.progressBar1);
		// Starts with an empty list; the real records are supplied in setUiTemplateValues.
		mImageViewControl =
				new CustomImageViewControl(new ArrayList<CacheRecord>(), mCustomImageView, spinner, callerId);

		mOutToRightAnimation = AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_out_to_right);
		// Only the two out-animations get listeners: when one ends, the opposite in-animation
		// starts and the new image is set, so the swap happens while the layout is off screen.
		mOutToRightAnimation.setAnimationListener(animationOutToRightListener);

		mInFromLeftAnimation = AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_in_from_left);

		mOutToLeftAnimation = AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_out_to_left);
		mOutToLeftAnimation.setAnimationListener(animationOutToLeftListener);

		mInFromRightAnimation = AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_in_from_right);

		UiUtil.showConnectivityToast();
		// Must stay paired with the removeEventListener call in onDestroyView.
		Controller.getInstance().addEventListener(mImageViewControl);

		mImageName = (TextView) rootView.findViewById(R.id.tv_name);
		mImageSize = (TextView) rootView.findViewById(R.id.tv_image_size);
		mImgFavorite = (ImageView) rootView.findViewById(R.id.iv_favorite);
		mImgInfo = (ViewGroup) rootView.findViewById(R.id.imageInfo);

		mInFromBottomAnimation = AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_in_from_bottom);
		mOutToBottomAnimation = AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_out_to_bottom);
		// The info panel becomes visible as soon as the slide-in starts, but it is set to GONE
		// only after the slide-out ends, so it stays visible while it moves out.
		mInFromBottomAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) { mImgInfo.setVisibility(View.VISIBLE); }

			@Override public void onAnimationEnd(Animation animation) { }

			@Override public void onAnimationRepeat(Animation animation) { }
		});

		mOutToBottomAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) { }

			@Override
			public void onAnimationEnd(Animation animation) { mImgInfo.setVisibility(View.GONE); }

			@Override public void onAnimationRepeat(Animation animation) { }
		});

		return rootView;
	}

	/**
	 * Ignores template data whose caller id is -1.
	 * @param bundle
	 */
	@Override
	public void receiveTemplateData(Bundle bundle) {
		// A bundle with no caller id key is always passed on.
		if (bundle.containsKey("param.caller.id")) {
			if(bundle.getInt("param.caller.id") != -1){
				super.receiveTemplateData(bundle);
			}
		}else {
			super.receiveTemplateData(bundle);
		}
	}

	@Override
	protected void setUiTemplateValues() {
		int oldImageId = activeImageNo;
		// Example: old index 2 and new index 3 slide out to the left and back in from the right;
		// new index 1 slides out to the right; old index -1 sets the item with no animation.
		activeImageNo = templateData.getInt("param.image.selected.index", -1);

		displayedFileName = templateData.getString("param.image.name");
		String fileSize = templateData.getString("param.image.size");

		mImageName.setText(displayedFileName);
		mImageSize.setText(fileSize);

		@SuppressWarnings("unchecked")
		ArrayList<CacheRecord> currentRecords =
				(ArrayList<CacheRecord>)Helper.deserializeFromByteArray(templateData.getByteArray("param.image.records"));

		// An empty list has no image to show, so the viewer is left as it is.
		if (currentRecords != null && !currentRecords.isEmpty()) {

			// The index defaults to -1 when absent, and then falls back to the first image.
			activeImageNo = (activeImageNo < 0 && currentRecords.size() > 0) ? 0 : activeImageNo;
			mImageViewControl.setRecords(currentRecords);
			// The index must be below the list size, because it is not range-checked before get.
			currentImageRecord = currentRecords.get(activeImageNo);

			boolean isFavorite = currentImageRecord.getFileInfo().isFavorite();
			mImgFavorite.setVisibility(isFavorite ? View.VISIBLE : View.GONE);
			isFavoriteStarYellow = isFavorite;

			// A repeat of the same index, or the first entry, skips the animation and sets the
			// item at once.
			if (oldImageId > -1 && oldImageId != activeImageNo) {
				if (activeImageNo > oldImageId) {
					slidingRelativeLayout.startAnimation(mOutToLeftAnimation);
				} else {
					slidingRelativeLayout.startAnimation(mOutToRightAnimation);
				}
			} else { // first time entry or same image
				mImageViewControl.setActiveItem(activeImageNo);
			}
		}

		// show a pending delete popup for the current image
		if (deletePopupTriggered && deleteResourcesList != null && currentImageRecord != null && !deletePopupVisible){
			// The dialog only ever holds the current record; when deletePopupVisible is set, no
			// dialog is shown.
			List<CacheRecord> deletableResourceRecords = new ArrayList<>();
			deletableResourceRecords.add(currentImageRecord);
			mDeleteDialog = setupDeleteResource(deletableResourceRecords, true);
			mDeleteDialog.show();
		}

		// Rebuilds the options menu so the star icon and the share item reflect the new current
		// record.
		getActivity().invalidateOptionsMenu();
	}


	@Override
	protected void performNavigation(Event event) {
		// Any other event type is ignored.
		switch (event.getType()) {
			case SHOW_ADDITIONAL_UI:
				mImgInfo.startAnimation(mInFromBottomAnimation);
				break;
			case HIDE_ADDITIONAL_UI:
				mImgInfo.startAnimation(mOutToBottomAnimation);
				break;
			case DELETE_CURRENT_IMAGE:
				// Before any records arrive there is nothing to delete, so the event does nothing.
				if (currentImageRecord != null) {
					List<CacheRecord> records = new ArrayList<>();
					records.add(currentImageRecord);
					mDeleteDialog = setupDeleteResource(records, true);
					mDeleteDialog.show();
				}
				break;
		}
	}

	/**
	 * Used when moving to a lower index: the image leaves to the right and the new one enters from
	 * the left.
	 */
	Animation.AnimationListener animationOutToRightListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			slidingRelativeLayout.startAnimation(mInFromLeftAnimation);
			// activeImageNo is read when the animation ends, so the image set is whichever index
			// was stored last.
			mImageViewControl.setActiveItem(activeImageNo);
		}

		@Override public void onAnimationRepeat(Animation animation) { }

		@Override public void onAnimationStart(Animation animation) { }
	};

	/**
	 * Used when moving to a higher index: the image leaves to the left and the new one enters from
	 * the right.
	 */
	Animation.AnimationListener animationOutToLeftListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			slidingRelativeLayout.startAnimation(mInFromRightAnimation);
			mImageViewControl.setActiveItem(activeImageNo);
		}

		@Override public void onAnimationRepeat(Animation animation) { }

		@Override public void onAnimationStart(Animation animation) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Null when onCreateView never ran, so there is nothing to clean up.
		if (mImageViewControl != null) {
			mImageViewControl.cleanup();
			Controller.getInstance().removeEventListener(mImageViewControl);
		}

		if (mDeleteDialog != null) {
			mDeleteDialog.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	@Override
	public void left2right(View v) {
		// A left-to-right swipe asks for the previous image and a right-to-left swipe asks for the
		// next one; the index change arrives later and is not made here.
		DTMessageManager.dispatchUiEvent(EventType.PREVIOUS_IMAGE, null, null);
	}

	@Override
	public void right2left(View v) {
		DTMessageManager.dispatchUiEvent(EventType.NEXT_IMAGE, null, null);
	}

	@Override
	public void bottom2top(View v) {
		// Don't care about this event
	}

	@Override
	public void top2bottom(View v) {
		// Don't care about this event
	}

	public String getDisplayedFileName(){
		return displayedFileName;
	}

	@Override
	public void handleOnPrepareSelectionMenu() { }

	@Override
	protected CacheRecord getShareRecord() {
		// Null until a non-empty record list has been received, which then hides the share item.
		return currentImageRecord;
	}
}
