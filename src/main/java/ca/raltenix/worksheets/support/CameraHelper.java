package ca.raltenix.worksheets.support;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.activity.FormItemDetailListFragment;
import ca.raltenix.worksheets.dto.FormItemSummary;
import ca.raltenix.worksheets.dto.RecordedItemValue;
import ca.raltenix.worksheets.enums.FormItemTypeEnum;
import ca.raltenix.worksheets.service.ApplicationService;
import ca.raltenix.worksheets.service.ProcedureLogEntryService;
import ca.raltenix.worksheets.service.impl.ApplicationServiceImpl;
import ca.raltenix.worksheets.service.impl.ProcedureLogEntryServiceImpl;
import ca.raltenix.worksheets.util.BitmapCache;

import java.io.IOException;

/**
 * Takes one photo for a form item: shows the camera_dialog with the camera's preview, and on
 * takePhoto saves the JPEG with the item's entry. The capture is ended through
 * ApplicationService.stopImageCapture, which calls finish().
 */
public class CameraHelper implements SurfaceHolder.Callback {
	private static final String LOG = "CameraHelper";

	private ApplicationService applicationService = ApplicationServiceImpl.INSTANCE;
	private ProcedureLogEntryService procedureLogEntryService = ProcedureLogEntryServiceImpl.INSTANCE;

	private FormItemDetailListFragment fragment;
	private FormItemSummary item;
	private Camera camera;
	private AlertDialog dialog;

	public CameraHelper(FormItemDetailListFragment fragment, FormItemSummary item) {
		this.fragment = fragment;
		this.item = item;
	}

	public void openCamera() {
		View rootView = View.inflate(fragment.getActivity(), R.layout.camera_dialog, null);
		SurfaceView surface = (SurfaceView) rootView.findViewById(R.id.cameraSurface);
		// The camera is opened before the preview surface exists; surfaceCreated starts the
		// preview once the surface is there.
		camera = Camera.open();
		surface.getHolder().addCallback(this);

		rootView.findViewById(R.id.takePhoto).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is disabled so a second tap cannot start another capture while one is
				// running.
				v.setEnabled(false);
				camera.takePicture(null, null, new Camera.PictureCallback() {
					@Override
					public void onPictureTaken(byte[] data, Camera pictureCamera) {
						savePicture(data);
					}
				});
			}
		});

		dialog = new AlertDialog.Builder(new ContextThemeWrapper(fragment.getActivity(), R.style.CustomDialogTheme))
				.setView(rootView)
				.setNegativeButton("Cancel", null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface d) {
						// Cancel, Back or finish(): the camera is freed and the capture ends.
						stopPreviewAndFreeCamera();
						applicationService.stopImageCapture();
					}
				})
				.create();
		dialog.show();
	}

	/**
	 * Saves the photo with the item's entry (an IMAGE item gets its own entry; any other item's
	 * existing entry gets the photo), drops the old thumbnail and hands the reading on.
	 */
	private void savePicture(byte[] data) {
		long now = System.currentTimeMillis();
		Log.i(LOG, "Picture taken, " + data.length + " bytes");
		boolean imageItem = item.getItemType() == FormItemTypeEnum.IMAGE;
		if (imageItem) {
			procedureLogEntryService.saveImage(item, data, now, applicationService.getCurrentUsername(),
					applicationService.getCurrentPremise().getId());
		} else {
			procedureLogEntryService.updateEntryWithImage(item.getProcedureLogId(), item.getChecklistItemId(), data);
		}
		// The old name's thumbnail is expired so the new photo is shown instead of the cached one.
		if (item.getImageName() != null) {
			BitmapCache.expire(item.getImageName());
		}

		RecordedItemValue reading = new RecordedItemValue(item);
		// An IMAGE item records an empty value and the photo's time; any other item keeps its
		// existing reading and reading date.
		reading.setValue(imageItem ? "" : item.getReading());
		reading.setEntryDateMillis(imageItem ? now : item.getReadingDateMillis());
		// Still taking the photo here, so finishItem asks for no further capture.
		fragment.finishItem(reading, imageItem);
		applicationService.stopImageCapture();
	}

	public void stopPreviewAndFreeCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			// The camera is cleared so a second call, from finish() and then the dismiss listener,
			// does nothing.
			camera = null;
		}
	}

	/**
	 * Called by ApplicationService.stopImageCapture: frees the camera and closes the dialog.
	 */
	public void finish() {
		stopPreviewAndFreeCamera();
		if (dialog != null) {
			// The dialog field is cleared and the listener removed before dismiss, so closing here
			// neither calls stopImageCapture again nor runs twice.
			AlertDialog shown = dialog;
			dialog = null;
			shown.setOnDismissListener(null);
			shown.dismiss();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// The surface can appear after the camera was already freed.
			if (camera != null) {
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			}
		} catch (IOException e) {
			Log.e(LOG, "Cannot show the camera preview: " + e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// This only stops the preview; the camera stays held until finish() or dismissal.
		if (camera != null) {
			camera.stopPreview();
		}
	}
}
