// Stand-in for SimpleCropView's CropImageView (not served): a small working view that shows the
// image with a fixed crop frame, the largest centred part in the ratio from setCustomRatio.
// getCroppedBitmap() cuts exactly that part out of the bitmap.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropImageView extends ImageView {
    private int mRatioX = 1;
    private int mRatioY = 1;
    private final Paint mDimPaint = new Paint();
    private final Paint mFramePaint = new Paint();

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDimPaint.setColor(0xAA000000);
        mFramePaint.setColor(0xFFFFFFFF);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    // A ratio part that is not positive leaves the ratio unchanged.
    public void setCustomRatio(int ratioX, int ratioY) {
        if (ratioX > 0 && ratioY > 0) {
            mRatioX = ratioX;
            mRatioY = ratioY;
            invalidate();
        }
    }

    // Returns null when no bitmap is shown.
    public Bitmap getCroppedBitmap() {
        Drawable drawable = getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            return null;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        if (bitmap == null) {
            return null;
        }
        Rect crop = getCropRect(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
    }

    // The largest centred rectangle of width:height = mRatioX:mRatioY inside a width x height area.
    private Rect getCropRect(int width, int height) {
        int cropWidth;
        int cropHeight;
        if ((long) width * mRatioY > (long) height * mRatioX) {
            cropHeight = height;
            cropWidth = (int) Math.round((double) height * mRatioX / mRatioY);
        } else {
            cropWidth = width;
            cropHeight = (int) Math.round((double) width * mRatioY / mRatioX);
        }
        cropWidth = Math.max(1, Math.min(width, cropWidth));
        cropHeight = Math.max(1, Math.min(height, cropHeight));
        int left = (width - cropWidth) / 2;
        int top = (height - cropHeight) / 2;
        return new Rect(left, top, left + cropWidth, top + cropHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable drawable = getDrawable();
        int width = drawable == null ? 0 : drawable.getIntrinsicWidth();
        int height = drawable == null ? 0 : drawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        // Map the image and its crop part to view coordinates as ImageView draws them, then dim
        // what is cut away and outline what is kept.
        Rect bounds = drawable.getBounds();
        Rect crop = getCropRect(width, height);
        float scaleX = (float) bounds.width() / width;
        float scaleY = (float) bounds.height() / height;
        RectF image = new RectF(bounds);
        RectF kept = new RectF(bounds.left + crop.left * scaleX, bounds.top + crop.top * scaleY,
                bounds.left + crop.right * scaleX, bounds.top + crop.bottom * scaleY);
        Matrix matrix = getImageMatrix();
        matrix.mapRect(image);
        matrix.mapRect(kept);
        image.offset(getPaddingLeft(), getPaddingTop());
        kept.offset(getPaddingLeft(), getPaddingTop());

        canvas.drawRect(image.left, image.top, image.right, kept.top, mDimPaint);
        canvas.drawRect(image.left, kept.bottom, image.right, image.bottom, mDimPaint);
        canvas.drawRect(image.left, kept.top, kept.left, kept.bottom, mDimPaint);
        canvas.drawRect(kept.right, kept.top, image.right, kept.bottom, mDimPaint);
        canvas.drawRect(kept, mFramePaint);
    }
}
