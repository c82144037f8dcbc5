/*
 * Bottom-sheet dialog fragment that shows its dialog in a transparent style and, on every start,
 * sizes the sheet container to the display height minus an offset, then expands it. Callers set
 * the offset directly or through setDialogHeight before the dialog starts, because computeHeight
 * reads it only in onStart. getBehavior exposes the sheet behavior once onStart has found the
 * container.
 */
package com.priratra.mozhao.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.priratra.mozhao.R;
import com.priratra.mozhao.util.Utils;

public class BaseFullBottomSheetFragment extends BottomSheetDialogFragment {
	private BottomSheetBehavior<FrameLayout> behavior;
	private int offset = 0;
	
	public BaseFullBottomSheetFragment() {
		// Required empty public constructor
	}
	

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The styled dialog needs a context, so without one the default dialog is returned.
		if (getContext() == null) {
			return super.onCreateDialog(savedInstanceState);
		}
		return new BottomSheetDialog(getContext(), R.style.TransparentBottomSheetStyle);
	}
	
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Keeps the soft keyboard hidden when the sheet appears.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// If the container is not found, the height is left unchanged and behavior stays null.
		FrameLayout bottomSheet = ((BottomSheetDialog)getDialog()).getDelegate().findViewById(R.id.design_bottom_sheet);
		if (bottomSheet != null) {
			((CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams()).height = computeHeight();
			behavior = BottomSheetBehavior.from(bottomSheet);
			// Expanding opens the sheet at its full computed height at once.
			behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
		}
	}
	
	/**
	 * Worked example: display height 1920 and offset 300 give a sheet 1620 tall. A fixed 1920 is
	 * returned when there is no context or window service.
	 */
	private int computeHeight() {
		if (getContext() == null) {
			return 1920;
		}
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		if (wm != null) {
			wm.getDefaultDisplay().getSize(size);
			return size.y - getOffset();
		} else {
			return 1920;
		}
	}
	
	public int getOffset() {
		return offset;
	}
	
	public void setOffset(int offset) {
		this.offset = offset;
	}
	
	/**
	 * Converts a wanted height into an offset. If the second value of Utils.getScreenSize() is
	 * 1920 and height is 800, the offset is 1120. The new value applies at the next onStart.
	 */
	public void setDialogHeight(int height) {
		setOffset(Utils.getScreenSize().second - height);
	}
	
	/**
	 * Returns null until onStart has located the sheet container.
	 */
	public BottomSheetBehavior<FrameLayout> getBehavior() {
		return behavior;
	}
	
}
