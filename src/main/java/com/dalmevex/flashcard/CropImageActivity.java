/*
 * Shows the image from the intent's data URI in a crop view with its ratio fixed by the aspectX
 * and aspectY extras (1:1 by default). On Done the cropped bitmap is passed through
 * ImageUtil.convert and stored on the application with setQueString, where the caller reads it.
 * The same intent is then returned with RESULT_OK. The close button only goes back, so no result
 * is set.
 */
package com.dalmevex.flashcard;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.isseiaoki.simplecropview.CropImageView;

public class CropImageActivity extends AppCompatActivity {
	final String TAG = "CropImageActivity";

	CropImageView mCropImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_image);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		Drawable upArrow = getDrawable(R.drawable.ic_outline_close);
		TypedValue typedValue = new TypedValue();
		getTheme().resolveAttribute(R.attr.colorToolbarIcon, typedValue, true);
		upArrow.setTint(typedValue.data);
		getSupportActionBar().setHomeAsUpIndicator(upArrow);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mCropImageView = findViewById(R.id.cropImageView);

		Intent intent = getIntent();
		if (intent != null) {
			Log.d(TAG, "onCreate: intent not null");
			Uri fileUri = intent.getData();
			int aspectX = intent.getIntExtra("aspectX", 1);
			int aspectY = intent.getIntExtra("aspectY", 1);
			// The ratio is applied even when no URI is given, which leaves the view empty.
			mCropImageView.setCustomRatio(aspectX, aspectY);
			if (fileUri != null) {
				Log.d(TAG, "onCreate: uri=" + fileUri.toString());
				ImageUtil iu = new ImageUtil();
				mCropImageView.setImageBitmap(iu.getBitmapFromUri(fileUri, true, this));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_crop_image, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.action_done:
				Log.d(TAG, "onOptionsItemSelected: R.id.action_done");
				// The result goes through the application object, not into the result intent.
				Bitmap cropped = mCropImageView.getCroppedBitmap();
				((InitApplication)getApplication())
						.setQueString(ImageUtil.convert(cropped));
				setResult(RESULT_OK, getIntent());
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
