/*
 * Describes an icon image by its remote URI, the path of a local copy and the validity dates as
 * text. IconRepository stores each instance as Gson JSON. equals and hashCode compare all fields
 * by reflection, which lets list removal and set storage match icons by value. getDrawable loads
 * the local file either at full size or with sampling that reduces its height towards a limit.
 */
package com.calneno.astrid.emergencyapp.domain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Icon {

	private String imageURI;
	private String localPath;
	private String validToDate;
	private String validFromDate;

    public Icon(String imageURI, String localPath, String validFromDate, String validToDate) {
		this.imageURI = imageURI;
		this.localPath = localPath;
        this.validFromDate = validFromDate;
        this.validToDate = validToDate;
    }

    @Override
    public boolean equals(Object o) {
        // Every instance field takes part, so two icons with the same URI but a different local
        // path or dates are not equal.
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    public String getImageURI() {
		return imageURI;
	}

	public String getLocalPath() {
		return localPath;
	}

	public String getValidToDate() {
		return validToDate;
	}

	public String getValidFromDate() {
		return validFromDate;
	}

    public Drawable getDrawable(Context context, Integer maxSize) {

        // A null limit decodes the file at full resolution.
        if (maxSize == null) {
            return Drawable.createFromPath(getLocalPath());
        } else {
            return getScaledDrawable(context, maxSize);
        }
    }

    private Drawable getScaledDrawable(Context context, Integer maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only fills in the image dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(getLocalPath(), options);
        int imageHeight = options.outHeight;

        if (imageHeight > maxSize) {
            // Uses integer division on the height only. For example, a height of 1000 with a
            // maxSize of 300 gives a sample size of 3. Images no taller than maxSize keep the
            // default sample size of 1.
            options.inSampleSize = imageHeight / maxSize;
        }
        options.inJustDecodeBounds = false;

        // decodeFile returns null if the file cannot be decoded, and the drawable is then built
        // around that null bitmap.
        Bitmap bitmap = BitmapFactory.decodeFile(getLocalPath(), options);
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
