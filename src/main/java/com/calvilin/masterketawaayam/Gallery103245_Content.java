/*
 * Loads one photo from the packaged assets into the layout's image view, picking the file name
 * from a string-array resource by the index the intent carries. A photo that cannot be opened is
 * reported in a toast with its asset path. The remaining overrides configure the shared activity
 * base: layout, parent screens, toolbar, detail mode and analytics label.
 */
package com.calvilin.masterketawaayam;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

/** Shows one photo of the gallery full size; Gallery103245 opens it with the extra "index_position". */
public class Gallery103245_Content extends AndromoActivity {
    /**
     * Ends with a slash, so the array only needs bare file names.
     */
    private static final String PHOTO_FOLDER = "Gallery103245/gallery_667503_633959_103245/";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery103245_activity_title);

        // A missing extra means the first photo; an index outside the array, or a layout without
        // the photo view, leaves the screen empty.
        int position = getIntent().getIntExtra("index_position", 0);
        String[] photoFiles = getResources().getStringArray(R.array.Gallery103245_photo_files);
        ImageView photo = (ImageView) findViewById(R.id.photo);
        if (photo != null && position >= 0 && position < photoFiles.length) {
            String assetPath = PHOTO_FOLDER + photoFiles[position];
            InputStream in = null;
            try {
                in = getAssets().open(assetPath);
                // decodeStream returns null for data it cannot decode, which leaves the view blank
                // instead of raising an error.
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                photo.setImageBitmap(bitmap);
            } catch (IOException e) {
                Toast.makeText(this, getString(R.string.unable_to_open_file, assetPath),
                        Toast.LENGTH_LONG).show();
            } finally {
                if (in != null) {
                    try {
                        // A failed close is ignored; the bitmap has already been decoded by then.
                        in.close();
                    } catch (IOException e) {
                        // nothing to do
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.gallery_content);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Label under which this screen is reported to analytics.
        return "Photo Detail";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
