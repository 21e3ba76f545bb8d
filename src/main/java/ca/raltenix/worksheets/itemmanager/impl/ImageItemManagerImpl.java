/*
 * Renders an image item as a row with its name, reading date, a thumbnail of the captured photo, a
 * camera button and a progress bar. Thumbnails are read through BitmapCache and decoded from the
 * app's files directory on a miss; tapping one shows the full bitmap in a dialog. The camera
 * button only reports the row position to the fragment. Capture starts during a bind in which the
 * item is marked selected, and ApplicationService's photo state decides whether the progress bar
 * replaces the thumbnail.
 */
package ca.raltenix.worksheets.itemmanager.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.activity.FormItemDetailListFragment;
import ca.raltenix.worksheets.dto.FormItemSummary;
import ca.raltenix.worksheets.itemmanager.ItemManager;
import ca.raltenix.worksheets.service.ApplicationService;
import ca.raltenix.worksheets.service.impl.ApplicationServiceImpl;
import ca.raltenix.worksheets.util.BitmapCache;

import java.io.File;

public class ImageItemManagerImpl extends BaseItemManagerImpl implements ItemManager {
	private ApplicationService applicationService = ApplicationServiceImpl.INSTANCE;
	
	@Override
	public String getLogName() {
		return "ImageItemManagerImpl";
	}
	
	@Override
	public View getListItemView(FormItemSummary item, View view, ViewGroup parent, 
			final FormItemDetailListFragment formItemDetailFragment, final int position) {
		LayoutInflater inflater = (LayoutInflater) formItemDetailFragment.getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
		View viewToReturn;
		// A passed-in view is reused, so the text, visibility and listeners below are set again on
		// every bind.
		if (view == null) {
			viewToReturn = inflater.inflate(R.layout.procedure_item_image, parent, false);
		} else {
			viewToReturn = view;
		}
		
		TextView name = (TextView) viewToReturn.findViewById(R.id.name);
		ImageView camera = (ImageView) viewToReturn.findViewById(R.id.camera);
		TextView readingDate = (TextView) viewToReturn.findViewById(R.id.reading_date);
		final ImageView thumbnail = (ImageView) viewToReturn.findViewById(R.id.thumbnail);
		ProgressBar progressBar = (ProgressBar) viewToReturn.findViewById(R.id.loading);
		
		name.setText(item.getChecklistItem().getName());
		
		if (item.getReadingDateMillis() != null) {
			readingDate.setText(DateUtils.formatDateTime(formItemDetailFragment.getActivity(), 
					item.getReadingDateMillis(), 
					DateUtils.FORMAT_SHOW_DATE | 
						DateUtils.FORMAT_SHOW_TIME | 
						DateUtils.FORMAT_SHOW_WEEKDAY | 
						DateUtils.FORMAT_ABBREV_ALL));
		} else {
			// Cleared so a recycled row does not show another item's date.
			readingDate.setText("");
		}
		
		if (item.getImageName() != null) {
			// The cache is keyed by image file name.
			Bitmap bitmap = BitmapCache.get(item.getImageName());
			
			if (bitmap == null) {
				// Image names are relative to the app's private files directory.
				File imageFile = new File(formItemDetailFragment.getActivity().getFilesDir(), item.getImageName());				
				bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
				// Later binds of the same image name read from the cache instead of decoding the
				// file again.
				BitmapCache.add(item.getImageName(), bitmap);
			}
			
			thumbnail.setImageBitmap(bitmap);
			thumbnail.setVisibility(View.VISIBLE);
			
			// Built once per bind and reused by every dialog this thumbnail opens, so it is taken
			// out of the previous dialog first.
			final ImageView imageView = new ImageView(formItemDetailFragment.getActivity());
			imageView.setImageBitmap(bitmap);
			
			thumbnail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (imageView.getParent() != null) {
						((ViewGroup) imageView.getParent()).removeView(imageView);
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
							formItemDetailFragment.getActivity(), R.style.CustomDialogTheme))
						.setView(imageView);
					builder.create().show();
				}
			});
		} else {
			// INVISIBLE keeps the thumbnail's space in the row.
			thumbnail.setVisibility(View.INVISIBLE);
		}
		
		camera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only passes this row's position to the fragment.
				formItemDetailFragment.selectedItemAtPosition(position);
			}
		});
		
		// The flag is cleared after starting, so capture runs once per selection and not on every
		// later rebind.
		if (item.isSelected()) {
			applicationService.startImageCaptureIfRequired(item);
			item.setSelected(false);
		}

		// While a photo is being taken, the thumbnail is hidden and the spinner shows, even for an
		// item that already has an image.
		if (applicationService.isTakingPhoto()) {
			thumbnail.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.INVISIBLE);
		}
		
		setViewRequired(viewToReturn, item, formItemDetailFragment.getFormType());
		
        return viewToReturn;
	}
}
