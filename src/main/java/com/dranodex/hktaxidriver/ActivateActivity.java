/*
 * Collects a driver's shift, taxi type and two camera photos, then posts them as a form to
 * "/drivership/submitActivateForm/". Each photo button launches the camera with an output file in
 * the external storage folder named by C.TAG. onActivityResult hands the result to
 * handleCameraPhoto, which decodes the file at mCurrentPhotoPath into a small preview and a larger
 * JPEG kept as Base64 in photoBase64 or photo2Base64. Submit reads those strings and the spinner
 * positions, and on a true JSON result shows the server message and finishes. Spinner positions
 * and photo paths are carried across recreation in the instance-state bundle.
 */
package com.dranodex.hktaxidriver;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

public class ActivateActivity extends BaseActivity {
	/**
	 * Two fixed file names, so each new capture for a slot overwrites the same file instead of
	 * piling up files.
	 */
	protected static final String JPEG_FILE_SUFFIX = "jpg";
    protected static final String ACTIVATE_PHOTO_FILENAME = "activate." + JPEG_FILE_SUFFIX;
    protected static final String ACTIVATE_PHOTO2_FILENAME = "activate2." + JPEG_FILE_SUFFIX;
    
    /**
     * Used as startActivityForResult request codes and as the actionCode that picks the file name,
     * preview view and Base64 field.
     */
    protected static final int RESULT_TAKEPHOTO = 1;
    protected static final int RESULT_TAKEPHOTO2 = 2;
    
    /**
     * Path of the file the camera was told to write to; createImageFile sets it for either photo
     * and handleCameraPhoto decodes from it.
     */
    String mCurrentPhotoPath;
    String mCurrentPhoto2Path;
    
	Spinner shiftView;
	Spinner taxiTypeView;
	Button sampleView;
	Button sampleView2;
	Button takePhotoView;
	Button takePhotoView2;
	Button submitView;
	ImageView photoPreviewView;
	ImageView photoPreviewView2;
	
	/**
	 * Base64 JPEG text for each photo, null until a capture is handled; submit sends whatever
	 * value is present.
	 */
	String photoBase64;
	String photo2Base64;
	
	/**
	 * Spinner indexes applied in onCreate, default 0 or whatever the saved bundle held.
	 */
	int shiftChoice = 0;
	int taxiTypeChoice = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(C.TAG, "ActivateActivity onCreate");
		// Read here because onRestoreInstanceState runs only after onCreate, too late for the
		// setSelection calls below.
		if (savedInstanceState != null){
			shiftChoice = savedInstanceState.getInt("shiftChoice");
			taxiTypeChoice = savedInstanceState.getInt("taxiTypeChoice");
			Log.v(C.TAG, "onCreate get the savedInstanceState");
		}
		setContentView(R.layout.activity_activate);
		shiftView = (Spinner) findViewById(R.id.activate_shift);
		taxiTypeView = (Spinner) findViewById(R.id.activate_taxi_type);
		sampleView = (Button) findViewById(R.id.activate_sample);
		sampleView2 = (Button) findViewById(R.id.activate_sample2);
		takePhotoView = (Button) findViewById(R.id.activate_take_photo);
		takePhotoView2 = (Button) findViewById(R.id.activate_take_photo2);
		submitView = (Button) findViewById(R.id.activate_submit);
		photoPreviewView = (ImageView) findViewById(R.id.activate_photo_preview);
		photoPreviewView2 = (ImageView) findViewById(R.id.activate_photo2_preview);
		
	
		
		// The label text itself is sent as "shift" on submit, so these strings are what the server
		// receives.
		final ArrayList<String> shiftChoices = new ArrayList<>();
		shiftChoices.add("日更");
		shiftChoices.add("夜更");
		shiftChoices.add("特更");
		shiftChoices.add("替更");
		ArrayAdapter<String> shiftChoicesAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item_big_text, shiftChoices);
		shiftChoicesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		shiftView.setAdapter(shiftChoicesAdapter);
		shiftView.setSelection(shiftChoice);
		
		// Order must match the submit switch: position 0 sends "r", 1 sends "g", 2 sends "b".
		final ArrayList<String> taxiChoices = new ArrayList<>();
		taxiChoices.add("市區的士");
		taxiChoices.add("新界的士");
		taxiChoices.add("大嶼山的士");
		ArrayAdapter<String> taxiChoicesAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item_big_text, taxiChoices);
		taxiChoicesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		taxiTypeView.setAdapter(taxiChoicesAdapter);
		taxiTypeView.setSelection(taxiTypeChoice);
		
		// Shows a sample image in a dialog; the OK button's empty listener is enough because
		// AlertDialog buttons dismiss the dialog.
		sampleView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				ImageView image = new ImageView(getContext());
				image.setImageResource(R.drawable.taxi_driver);
				builder.setView(image);
				builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				builder.show();
			}
		});
		
		sampleView2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				ImageView image = new ImageView(getContext());
				image.setImageResource(R.drawable.driving_license_sample);
				builder.setView(image);
				builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				builder.show();
			}
		});
		
		takePhotoView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checks for a camera before dispatching, so devices without one get an alert
				// instead of an intent with no handler.
				if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
					dispatchTakePictureIntent(RESULT_TAKEPHOTO);
				} else {
					Common.showAlert(getContext(), "注意", "您的裝置沒有拍照功能");
				}
			}
		});
		
		takePhotoView2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
					dispatchTakePictureIntent(RESULT_TAKEPHOTO2);
				} else {
					Common.showAlert(getContext(), "注意", "您的裝置沒有拍照功能");
				}
			}
		});
		
		submitView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A photo that was never taken is put as null.
				MyRequestParams params = new MyRequestParams();
				params.put("shift", shiftChoices.get(shiftView.getSelectedItemPosition()));
				// A position outside 0 to 2, such as -1 with no selection, leaves taxi_type out of
				// the request.
				switch (taxiTypeView.getSelectedItemPosition()){
				case 0: params.put("taxi_type", "r");break;
				case 1: params.put("taxi_type", "g");break;
				case 2: params.put("taxi_type", "b");break;
				}
				params.put("photo", photoBase64);
				params.put("photo2", photo2Base64);
				MyAsyncHttpClient.post("/drivership/submitActivateForm/", params,
						new MyAsyncHttpResponseHandler(getContext(), true){
							@Override
							public void onSuccess(String responseString) {
								// Lets the base handler run first, then parses the body as
								// SimpleResultJSON.
								super.onSuccess(responseString);
								try {
									Gson gson = new Gson();
									SimpleResultJSON simpleResult = gson.fromJson(responseString, SimpleResultJSON.class);
									// On success, the OK button of the server-message alert
									// finishes the activity; on a false result the error object
									// goes to Common.handleError.
									if (simpleResult.result){
										Common.showAlert(ActivateActivity.this.getContext(), "已提交驗證", simpleResult.message, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												ActivateActivity.this.finish();
											}
										});
									} else {
										Common.handleError(context, simpleResult.error);
									}
								} catch (Exception e) {
									onFailure(e, responseString);
								}
							}
						});
			}
		});
		
	}
	
	/**
	 * Stores spinner positions and photo paths before calling super. Paths are put only when set,
	 * so getString returns null for them on restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		if (shiftView != null)
			savedInstanceState.putInt("shiftChoice", shiftView.getSelectedItemPosition());
		if (taxiTypeView != null)
			savedInstanceState.putInt("taxiTypeChoice", taxiTypeView.getSelectedItemPosition());
		if (mCurrentPhotoPath != null)
			savedInstanceState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
		if (mCurrentPhoto2Path != null)
			savedInstanceState.putString("mCurrentPhoto2Path", mCurrentPhoto2Path);
		super.onSaveInstanceState(savedInstanceState);
		Log.v(C.TAG, "onSaveInstanceState");
	}
	
	/**
	 * Runs before onActivityResult on a recreated activity, so restoring mCurrentPhotoPath here
	 * lets a camera result that returns after recreation still find its file.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		shiftChoice = savedInstanceState.getInt("shiftChoice");
		taxiTypeChoice = savedInstanceState.getInt("taxiTypeChoice");
		mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
		mCurrentPhoto2Path = savedInstanceState.getString("mCurrentPhoto2Path");
		Log.v(C.TAG, "onRestoreInstanceState");
	}
	
	/**
	 * Builds <external storage>/<C.TAG>/activate.jpg for RESULT_TAKEPHOTO, otherwise
	 * activate2.jpg, after making the folder. Any exception returns null, and the caller then does
	 * not launch the camera.
	 */
	private File createImageFile(int actionCode) {
		File image;
		try {
			File storageDir = new File(Environment.getExternalStorageDirectory() + File.separator + C.TAG);
			storageDir.mkdirs();
			// Create an image file name; each photo has its own file, and mCurrentPhotoPath is the one
			// being taken, which handleCameraPhoto reads.
			image = new File(storageDir, actionCode == RESULT_TAKEPHOTO ? ACTIVATE_PHOTO_FILENAME : ACTIVATE_PHOTO2_FILENAME);
			mCurrentPhotoPath = image.getAbsolutePath();
		} catch (Exception e){
			return null;
		}
        return image;
    }
	
    /**
     * Codes other than the two request codes delete nothing.
     */
    private void deleteExternalStoragePublicPicture(int actionCode) {
        // Delete the stored photo for the given action code
    	File path = new File(Environment.getExternalStorageDirectory() + File.separator + C.TAG);
    	if (actionCode == RESULT_TAKEPHOTO){
        File file = new File(path, ACTIVATE_PHOTO_FILENAME);
    	file.delete();
    	} else if (actionCode == RESULT_TAKEPHOTO2){
    		File file = new File(path, ACTIVATE_PHOTO2_FILENAME);
    		file.delete();
    	}
    }
    
    /**
     * Any code other than RESULT_TAKEPHOTO checks the second photo's file.
     */
    private boolean hasExternalStoragePublicPicture(int actionCode) {
        // Check whether the stored photo for the given action code exists
    	File file;
    	final File path = new File(Environment.getExternalStorageDirectory() + File.separator + C.TAG);
    	if (actionCode == RESULT_TAKEPHOTO){
    		file = new File(path, ACTIVATE_PHOTO_FILENAME);
    	} else {
    		file = new File(path, ACTIVATE_PHOTO2_FILENAME);
    	}
        return file.exists();
    }
    
    /**
     * Removes an earlier capture for the same slot, then asks the camera to write the full image
     * to the file through EXTRA_OUTPUT. The intent's returned data is never read.
     */
    private void dispatchTakePictureIntent(int actionCode) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (hasExternalStoragePublicPicture(actionCode)) {
        	deleteExternalStoragePublicPicture(actionCode);
        }
        File f = createImageFile(actionCode);
        if (f != null){
	        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
	        startActivityForResult(takePictureIntent, actionCode);
        }
    }
    
    /**
     * Decodes the saved file twice with different sample sizes. Example: a 3264x2448 photo gives a
     * preview factor of max(16,12)=16, about 204x153. The upload factor is max(6,4)=6, which the
     * decoder rounds down to the power of two 4, giving 816x612.
     */
    private void handleCameraPhoto(Intent intent, int actionCode) {
		try {
			int targetWSmall = 200;
	    	int targetHSmall = 200;
			int targetW = 500;
			int targetH = 500;

			/* Get the size of the image */
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			// Bounds-only pass fills outWidth and outHeight without allocating pixels.
			bmOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
			int photoW = bmOptions.outWidth;
			int photoH = bmOptions.outHeight;

			/* Use the larger of the two reduction ratios */
			int scaleFactor = Math.max(photoW/targetWSmall, photoH/targetHSmall);

			/* Set bitmap options to scale the image decode target */
			bmOptions.inJustDecodeBounds = false;
			bmOptions.inSampleSize = scaleFactor;
			bmOptions.inPurgeable = true;

			/* Decode the JPEG file into a Bitmap */
			final Bitmap bitmap1 = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
			

			/* Associate the Bitmap to the ImageView */
			if (actionCode == RESULT_TAKEPHOTO)
				photoPreviewView.setImageBitmap(bitmap1);
			else if (actionCode == RESULT_TAKEPHOTO2)
				photoPreviewView2.setImageBitmap(bitmap1);
			
			// The second factor reuses photoW and photoH from the first bounds pass.
			bmOptions = new BitmapFactory.Options();
			bmOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
			scaleFactor = Math.max(photoW/targetW, photoH/targetH);
			Log.v(C.TAG, Integer.toString(scaleFactor));
			
			/* Set bitmap options to scale the image decode target */
			bmOptions.inJustDecodeBounds = false;
			bmOptions.inSampleSize = scaleFactor;
			bmOptions.inPurgeable = true;

			/* Decode the JPEG file into a Bitmap */
			final Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// JPEG quality 70. Base64.DEFAULT inserts line breaks into the encoded text.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
			if (actionCode == RESULT_TAKEPHOTO)
				photoBase64 = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
			else if (actionCode == RESULT_TAKEPHOTO2)
				photo2Base64 = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
		} catch (Exception e) {
			// A missing or undecodable file leaves the bitmap null, so compress throws and ends up
			// here.
			Common.showAlert(getContext(), "拍照失敗", "未能儲存照片");
		}
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled; a cancelled capture keeps the earlier preview and Base64
		// string even though its file was deleted before launch.
		switch (requestCode) {
		case RESULT_TAKEPHOTO:{
			if (resultCode == RESULT_OK){
				handleCameraPhoto(data, RESULT_TAKEPHOTO);
			}
		} break;
		case RESULT_TAKEPHOTO2:{
			if (resultCode == RESULT_OK){
				handleCameraPhoto(data, RESULT_TAKEPHOTO2);
			}
		} break;
		}
	}
	
	/**
	 * Returns true without adding items, so the options menu stays empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	/**
	 * Lets the anonymous listeners above get the activity as a Context.
	 */
	protected Context getContext() {
		return this;
	}
	
	
	/**
	 * The remaining lifecycle overrides only call super and log the transition under C.TAG.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.i(C.TAG, "ActivateActivity onStart");
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		Log.i(C.TAG, "ActivateActivity onRestart");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.i(C.TAG, "ActivateActivity onResume");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.i(C.TAG, "ActivateActivity onPause");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.i(C.TAG, "ActivateActivity onStop");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(C.TAG, "ActivateActivity onDestroy");
	}
}
