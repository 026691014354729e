/*
 * Shows one image URL full-screen in a single-page pager with pinch zoom and four buttons: close,
 * share, save and set as wallpaper. Share and save first check both storage permissions. If either
 * is missing, they ask for it, explain it in a dialog, or send the user to the app's settings
 * page, and then record in preferences that the request was made. With permission granted, each
 * action asks for confirmation in a dialog first. Save downloads the image again on a worker
 * thread and writes the file back on the main thread. Set-as-wallpaper passes data through fields,
 * so the click handler must fill them before setAsBackground reads them.
 */
package com.MiroRia.Adapters;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.MiroRia.Autres.TouchImageViewZoom;
import com.MiroRia.R;
import com.MiroRia.Ui.AdManager2;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressWarnings("deprecation")
public class FullScreenViewImageAdapter extends PagerAdapter {

	/**
	 * Used as the tag for saveImage's file-error logs.
	 */
	String TAG = FullScreenViewImageAdapter.class.getSimpleName();
	private Activity _activity;
	/**
	 * A single image URL. Picasso loads it into the zoom view, downloadUrl fetches it again for
	 * saving, and its last path segment becomes the saved file name.
	 */
	private  String _imagePaths;

	private LayoutInflater inflater;

    /**
     * The wallpaper click handler sets wallpaperManager and bitmapDrawable. setAsBackground,
     * GetScreenWidthHeight and SetBitmapSize then fill the bitmaps and the size below, in that
     * order.
     */
    WallpaperManager wallpaperManager;
	BitmapDrawable bitmapDrawable;
	Bitmap sourceBitmap,scaledBitmap;
    DisplayMetrics displayMetrics;
    int width, height;
	/**
	 * Preferences file "permissionStatus". Its key is the write-storage permission name, and the
	 * value is stored as true once a request flow has run.
	 */
	private SharedPreferences permissionStatus;
	/**
	 * Request code for the runtime permission prompt. This adapter has no result callback of its
	 * own, so the activity receives both codes.
	 */
	private static final int PERMISSION_CALLBACK_CONSTANT = 100;
	private static final int REQUEST_PERMISSION_SETTING = 101;
	/**
	 * Set to true only when the grant button sends the user to the app details settings screen.
	 */
	private boolean sentToSettings = false;
	/**
	 * Index 0 is the write permission and index 1 the read permission. Both must be granted, and
	 * index 0 also serves as the preference key.
	 */
	String[] permissionsRequired = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE};

	// constructor
	public FullScreenViewImageAdapter(Activity activity, String imagePaths) {
		this._activity = activity;
		this._imagePaths = imagePaths;
	}

	@Override
	public int getCount() {
		// Always exactly one page, so instantiateItem only ever sees position 0.
		return 1;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the inflated root itself as the page key, so identity comparison
		// is enough.
		return view == object;
	}

	@SuppressWarnings("SpellCheckingInspection")
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The inflater is fetched again on each instantiation and stored in the field.
		inflater = (LayoutInflater) _activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewLayout = inflater.inflate(R.layout.fullscreen_image_zoom, container,
				false);

		TouchImageViewZoom imgDisplay = viewLayout.findViewById(R.id.imgDisplay);
        final Button btnClose = viewLayout.findViewById(R.id.btnClose);
		final Button btnShare = viewLayout.findViewById(R.id.btnShare);
		final Button btnSave = viewLayout.findViewById(R.id.btnSave);
		final Button btnSetAsBac = viewLayout.findViewById(R.id.btnBackground);

		// Picasso loads the image asynchronously and shows the placeholder until the load
		// finishes, and also if it fails.
		Picasso.get().load(_imagePaths).error(R.drawable.placeholder).placeholder(R.drawable.placeholder).into(imgDisplay);

		// close button click event
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The ad is shown only when getAd returns one, and the activity finishes straight
				// away in either case.
				InterstitialAd ad = AdManager2.getAd();
				if (ad!=null)
					ad.show(_activity);
				_activity.finish();
			}
		});

		// Loaded here, before any button can be clicked, because both permission flows read it.
		permissionStatus = _activity.getSharedPreferences("permissionStatus",Context.MODE_PRIVATE);
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {


				// The request flow starts if either storage permission is missing.
				if (ActivityCompat.checkSelfPermission(_activity, permissionsRequired[0])!= PackageManager.PERMISSION_GRANTED
						|| ActivityCompat.checkSelfPermission(_activity, permissionsRequired[1])!= PackageManager.PERMISSION_GRANTED)
				{//Some permissions are denied.
					// Both rationale checks are false either before the first request or after the
					// user chose not to be asked again. The stored flag tells these apart: true
					// means a request already ran, so the user is sent to settings.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(_activity, permissionsRequired[0])
							&& !ActivityCompat.shouldShowRequestPermissionRationale(_activity, permissionsRequired[1])) {
						//Previously Permission Request was cancelled with 'Dont Ask Again',
						// Redirect to Settings after showing Information about why you need the permission

						if (permissionStatus.getBoolean(permissionsRequired[0],false)) {

							AlertDialog.Builder bulder = new AlertDialog.Builder(_activity,R.style.MyDialogTheme);
							bulder.setTitle(_activity.getResources().getString(R.string.need_multiple_permission));
							bulder.setMessage(_activity.getResources().getString(R.string.permission_phone_contacts));
							bulder.setPositiveButton(_activity.getResources().getString(R.string.grant_button), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									sentToSettings = true;
									Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									Uri uri = Uri.fromParts("package", _activity.getPackageName(), null);
									intent.setData(uri);
									// Opens this app's details page. The result arrives with code
									// 101 at the activity.
									_activity.startActivityForResult(intent, REQUEST_PERMISSION_SETTING);

									Toast.makeText(_activity.getBaseContext(), _activity.getResources().getString(R.string.go_to__permission), Toast.LENGTH_LONG).show();
								}
							});
							bulder.setNegativeButton(_activity.getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();

								}
							});
							bulder.show();
						}
						else
						{
							//just request the permission
							ActivityCompat.requestPermissions(_activity, permissionsRequired, PERMISSION_CALLBACK_CONSTANT);
						}





					}
					else {
						//Explain why the permission is needed, then ask again.
						AlertDialog.Builder bulder = new AlertDialog.Builder(_activity,R.style.MyDialogTheme);
						bulder.setTitle(_activity.getResources().getString(R.string.need_multiple_permission));
						bulder.setMessage(_activity.getResources().getString(R.string.permission_phone_contacts));
						bulder.setPositiveButton(_activity.getResources().getString(R.string.grant_button), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								ActivityCompat.requestPermissions(_activity, permissionsRequired, PERMISSION_CALLBACK_CONSTANT);
							}
						});
						bulder.setNegativeButton(_activity.getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								dialog.cancel();
							}
						});
						bulder.show();
					}
					//remember that the permission has been asked for

					SharedPreferences.Editor editor = permissionStatus.edit();
					editor.putBoolean(permissionsRequired[0],true);
					editor.commit();
				}
				else {
					//You already have the permission, just go ahead.
					BitmapDrawable drawable = (BitmapDrawable) imgDisplay.getDrawable();
					// Shares the bitmap already shown in the zoom view instead of downloading it
					// again.
					confirmShare(arg0, drawable);
				}

			}});


		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {


				// Same permission flow as share. The branches differ only once permission is
				// granted, where this one leads to confirmSave.
				if (ActivityCompat.checkSelfPermission(_activity, permissionsRequired[0])!= PackageManager.PERMISSION_GRANTED
						|| ActivityCompat.checkSelfPermission(_activity, permissionsRequired[1])!= PackageManager.PERMISSION_GRANTED)
				{//Some permissions are denied.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(_activity, permissionsRequired[0])
							&& !ActivityCompat.shouldShowRequestPermissionRationale(_activity, permissionsRequired[1])) {
						//Previously Permission Request was cancelled with 'Dont Ask Again',
						// Redirect to Settings after showing Information about why you need the permission

						if (permissionStatus.getBoolean(permissionsRequired[0],false)) {

							AlertDialog.Builder bulder = new AlertDialog.Builder(_activity,R.style.MyDialogTheme);
							bulder.setTitle(_activity.getResources().getString(R.string.need_multiple_permission));
							bulder.setMessage(_activity.getResources().getString(R.string.permission_phone_contacts));
							bulder.setPositiveButton(_activity.getResources().getString(R.string.grant_button), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									sentToSettings = true;
									Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									Uri uri = Uri.fromParts("package", _activity.getPackageName(), null);
									intent.setData(uri);
									_activity.startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
									Toast.makeText(_activity.getBaseContext(), _activity.getResources().getString(R.string.go_to__permission), Toast.LENGTH_LONG).show();
								}
							});
							bulder.setNegativeButton(_activity.getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();

								}
							});
							bulder.show();
						}
						else
						{
							//just request the permission
							ActivityCompat.requestPermissions(_activity, permissionsRequired, PERMISSION_CALLBACK_CONSTANT);
						}





					}
					else {
						//Explain why the permission is needed, then ask again.
						AlertDialog.Builder bulder = new AlertDialog.Builder(_activity,R.style.MyDialogTheme);
						bulder.setTitle(_activity.getResources().getString(R.string.need_multiple_permission));
						bulder.setMessage(_activity.getResources().getString(R.string.permission_phone_contacts));
						bulder.setPositiveButton(_activity.getResources().getString(R.string.grant_button), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								ActivityCompat.requestPermissions(_activity, permissionsRequired, PERMISSION_CALLBACK_CONSTANT);
							}
						});
						bulder.setNegativeButton(_activity.getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								dialog.cancel();
							}
						});
						bulder.show();
					}
					//remember that the permission has been asked for

					SharedPreferences.Editor editor = permissionStatus.edit();
					editor.putBoolean(permissionsRequired[0],true);
					editor.commit();
				}
				else {
					//You already have the permission, just go ahead.
					confirmSave(arg0);
				}

			}});


		btnSetAsBac.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Stored in fields before the dialog opens, because setAsBackground reads
				// bitmapDrawable only after the user confirms.
				wallpaperManager = WallpaperManager.getInstance(_activity.getApplicationContext());
				bitmapDrawable = (BitmapDrawable) imgDisplay.getDrawable();
				confirmSetAsBackground(arg0);

			}});

		// The view must be added to the container and returned, so that isViewFromObject can match
		// it.
		container.addView(viewLayout);

		return viewLayout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Undoes instantiateItem by removing the same root view.
		container.removeView((View) object);

	}

	/**
	 * Every failure is logged and yields null, including a stream that does not decode:
	 * bitmap.toString() then throws and is caught. Only close() can throw IOException out of this
	 * method. The work runs on the calling thread, which must not be the main thread.
	 */
	private Bitmap downloadUrl(String strUrl) throws IOException {
		Bitmap bitmap = null;
		InputStream iStream = null;
		try {
			URL url = new URL(strUrl);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.connect();
			iStream = urlConnection.getInputStream();
			bitmap = BitmapFactory.decodeStream(iStream);
			Log.e("bitmap while  url", "downloading " + bitmap.toString());
		} catch (Exception e) {
			Log.e("Exception while  url", "downloading " + e.toString());
		} finally {
			if (iStream != null)
				iStream.close();
		}
		return bitmap;
	}


	void saveImage(Bitmap bmp)
	{

		// The app name is used as the folder name under external storage.
		String app_name = _activity.getResources().getString(R.string.app_name);

		// The file name is the URL's last path segment. For example, ".../quotes/a.jpg" is saved
		// as <external storage>/<app_name>/a.jpg.
		String imagePath = _imagePaths.substring(_imagePaths.lastIndexOf('/') + 1);
		try {
			String FilePath = Environment.getExternalStorageDirectory().getAbsolutePath();
			Log.i("in save()", "after mkdir");
			File dir = new File(FilePath + File.separator + app_name);
			// mkdirs also returns false when the folder already exists. The warning is then
			// logged, but saving continues either way.
			if (!dir.mkdirs()) {
				Log.w("TAG", "Folder not created!");
			}
			File imageFile = new File(dir, imagePath);
			Log.i("in save()", "after file");
			// try-with-resources closes the stream even when compress or flush fails.
			try (FileOutputStream fos = new FileOutputStream(imageFile)) {
				Log.i("in save()", "after outputstream");
				// Always re-encoded as JPEG at quality 90, whatever the source format.
				bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				Log.e("bmp ", " = " + bmp);
				fos.flush();
			} catch (FileNotFoundException e) {
				Log.d(TAG, "File not found: " + e.getMessage());
				return;
			} catch (IOException e) {
				Log.d(TAG, "Error accessing file: " + e.getMessage());
				imageFile.delete();
				return;
			}
			Log.i("in save()", "after outputstream closed");
			// Registers the written file with the media store, using its name as both title and
			// description, so gallery apps list it.
			MediaStore.Images.Media.insertImage(_activity.getContentResolver(),
					imageFile.getAbsolutePath(), imageFile.getName(), imageFile.getName());
			// Reached only after the file has been written and closed.
			Toast.makeText(_activity.getApplicationContext(), "تم حِفظ الصورة في ملف "+app_name, Toast.LENGTH_LONG).show();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void setAsBackground(){
		// Needs bitmapDrawable from the wallpaper click handler. The steps must run in this order:
		// source bitmap, screen size, then scaling.
		sourceBitmap = bitmapDrawable.getBitmap();
		GetScreenWidthHeight();
		SetBitmapSize();
		// Fetched again here with the activity context, replacing the instance the click handler
		// stored.
		wallpaperManager = WallpaperManager.getInstance(_activity);
		{
			try
			{

				// Sets the scaled bitmap and asks for wallpaper dimensions equal to the screen
				// size that GetScreenWidthHeight measured. An IOException is only printed.
				wallpaperManager.setBitmap(scaledBitmap);
				wallpaperManager.suggestDesiredDimensions(width, height);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void GetScreenWidthHeight(){

		displayMetrics = new DisplayMetrics();
		// Reads the default display's pixel size into width and height for SetBitmapSize and
		// suggestDesiredDimensions.
		_activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		width = displayMetrics.widthPixels;
		height = displayMetrics.heightPixels;
	}
	public void SetBitmapSize(){

		// Stretches the image to exactly the screen size without keeping its aspect ratio. For
		// example, 800×600 becomes 1080×1920 on a 1080×1920 screen. Filtering is off.
		scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, width, height, false);

	}

	public void confirmSetAsBackground(View view)
	{
		// The dialog uses the platform Holo light dialog theme, not the app's MyDialogTheme.
		AlertDialog.Builder builder = new AlertDialog.Builder(_activity, android.R.style.Theme_Holo_Light_Dialog);

		builder.setTitle("وضع الصورة كخلفية للهاتف"+ "  ");

		builder.setPositiveButton("نعم",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {

				// Runs on the main thread, including the bitmap scaling and the wallpaper write.
				// The toast is shown right after, even if setBitmap failed.
				setAsBackground();
				Toast.makeText(_activity,"تم وضعها كخلفية",Toast.LENGTH_SHORT).show();

			}
		});

		builder.setNegativeButton("لا", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Besides closing the options menu, pressing the button dismisses the dialog.
				_activity.closeOptionsMenu();
			}
		});


		// Not cancelable, so only the yes or no button can close the dialog.
		builder.setCancelable(false);
		builder.show();


	}

	public void confirmSave(View view)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(_activity, android.R.style.Theme_Holo_Light_Dialog);

		builder.setTitle("حِفظ الصورة في الهاتف"+ "      ");

		builder.setPositiveButton("نعم",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {

				// Downloads the full image again instead of using the displayed drawable, off the
				// main thread, then writes it with saveImage back on the main thread.
				new Thread(new Runnable() {
					public void run() {
						try {
							// Returns null on any download or decode failure. Only closing the
							// stream can throw the IOException caught below.
							final Bitmap bitmap = downloadUrl(_imagePaths);
							_activity.runOnUiThread(new Runnable() {
								public void run() {
									// A null bitmap shows a failure toast instead of saving.
									if (bitmap == null)
										Toast.makeText(_activity, "تعذّر حِفظ الصورة", Toast.LENGTH_LONG).show();
									else
										saveImage(bitmap);
								}
							});
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}).start();

			}
		});

		builder.setNegativeButton("لا", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				_activity.closeOptionsMenu();
			}
		});


		builder.setCancelable(false);
		builder.show();


	}

	public void confirmShare(View view, final BitmapDrawable drawable)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(_activity, android.R.style.Theme_Holo_Light_Dialog);

		builder.setTitle("مشاركة الصورة"+ "              ");

		builder.setPositiveButton("نعم",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {

				// Uses the bitmap currently displayed, which the share handler cast from the zoom
				// view's drawable.
				Bitmap bitmap= drawable.getBitmap();

				// Inserts the bitmap into the media store under a fixed title and parses the
				// returned content URI string for the share intent.
				Uri uri = Uri.parse(MediaStore.Images.Media
						.insertImage(_activity.getContentResolver(),
								bitmap, "some title", null));
				Intent share = new Intent(Intent.ACTION_SEND);
				// Declared as JPEG, whatever format the media store stored the bitmap in.
				share.setType("image/jpeg");
				share.putExtra(Intent.EXTRA_STREAM, uri);
			// Wraps the send intent in a chooser, so the user picks the receiving app every time.
			_activity. startActivity(Intent.createChooser(share, "مشاركة الصورة على"));

			}
		});

		builder.setNegativeButton("لا", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				_activity.closeOptionsMenu();
			}
		});


		builder.setCancelable(false);
		builder.show();


	}


}
