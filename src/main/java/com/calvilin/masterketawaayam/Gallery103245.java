/*
 * Shows the photos bundled in the app's assets as a grid (or list) of thumbnails; tapping one
 * opens a detail screen and a long press offers "set as wallpaper" and "share". Setting a
 * wallpaper first checks the external-storage write permission, keeping the request code and
 * position in fields so the permission callback can resume the same action. It then copies the
 * asset into the public Pictures folder, finds or creates a MediaStore row for that copy and sends
 * its content URI to an ATTACH_DATA chooser, with a direct WallpaperManager stream as a fallback.
 * The wallpaperPending flag is shared between setAsWallpaper and the broadcast receiver, so the
 * success toast appears only for wallpapers this screen set. Sharing sends a provider content URI
 * built from the asset path, without copying anything.
 */
package com.calvilin.masterketawaayam;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Gallery103245 extends AndromoActivity {
    /**
     * Static, so every instance of this screen uses the same checker; it is read only by
     * isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * -1 means "not resolved yet"; onCreate looks the placement up only while it still holds -1.
     */
    int adPlacement = -1;
    private int selectedIndex = -1;
    /**
     * Evaluated once per instance, and it gates three things: registering the context-menu
     * listener, adding the wallpaper menu entry and running setAsWallpaper.
     */
    private boolean canSetWallpaper = DeviceCapabilities.hasWallpaperSupport();
    private boolean canShare = true;

    /**
     * Set to true just before WallpaperManager.setStream and cleared on an IOException or when the
     * receiver reports the change, so a wallpaper change made by another app does not trigger the
     * toast.
     */
    private boolean wallpaperPending = false;
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();

    //related to RecyclerView
    PhotoAdapter adapter;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * Zero until onCreate sizes it, and PhotoViewHolder reads it for its layout params, so view
     * holders must only be created after onCreate has run.
     */
    private int thumbnailSize = 0;
    /**
     * Holds the permission request code used by the rationale dialog's OK button; 2 matches the
     * case handled in onRequestPermissionsResult.
     */
    int pendingRequestCode;
    /**
     * The adapter position waiting for the storage permission, used again by
     * onRequestPermissionsResult once the user grants it.
     */
    private int pendingPosition;

    private int columnCount = 0;
    /**
     * Read only in onCreate, where it picks the layout manager and decides whether the grid
     * spacing decoration is added.
     */
    private int layoutType = 1;//0 = list, 1=grid

    /***
     * Copy photo to the public pictures directory and return its file URI.
     */
    private Uri copyAssetToPictures(int position, boolean setAsWallpaper) {
        String photoFilename;
        String ext;
        File sd;

        //First check if the resource directory exists, and create if needed
        String rscPath = getAssetPath(position);
        Uri rscUri = null;
        if (rscPath != "") {
            rscUri = Uri.parse(rscPath);
        }
        if (rscUri != null) {
            // The last path segment is the asset's file name, and ext keeps the dot, so "cat.png"
            // gives ".png".
            photoFilename = rscUri.getLastPathSegment();
            ext = photoFilename.substring(photoFilename.lastIndexOf("."));

            // Wallpaper copies are always named "wallpaper" with the original extension, so
            // repeated uses give wallpaper.png, wallpaper1.png and so on through uniqueFileUri.
            if (setAsWallpaper) {
                if (photoFilename == null || "".equals(photoFilename)) {
                    photoFilename = "wallpaper";
                    ext = ".jpg";
                } else {
                    ext = photoFilename.substring(photoFilename.lastIndexOf("."));
                    photoFilename = "wallpaper";
                }
            } else {
                if (photoFilename == null || "".equals(photoFilename)) {
                    photoFilename = "image";
                    ext = ".jpg";
                }
            }

            // Before Froyo there is no public Pictures directory API, so the same folder is built
            // by hand under the external storage root.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                sd = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "master ayam ketawa Juara");
            } else {
                sd = new File(
                        Environment.getExternalStorageDirectory() + File.separator
                        + "Pictures" + File.separator + "master ayam ketawa Juara"); //Pictures not defined before SDK 8
            }
            // The result of mkdirs is not checked; if the folder cannot be created, the copy below
            // throws IOException and lands in the catch.
            if (!sd.exists()) {
                sd.mkdirs();
            }
            String filepath = sd.getAbsolutePath();
            if (filepath != null) {
                filepath = uniqueFileUri(filepath, photoFilename, ext);
            }

            Uri localAssetUri = null;
            File photoFile = null;
            if (filepath != null) {
                localAssetUri = Uri.parse(filepath);
                if (localAssetUri != null) {
                    photoFile = new File(localAssetUri.getPath());
                }
            }
            if (photoFile != null) {
                try {
                    // AssetManager.openFd throws IOException for an asset it cannot expose as a
                    // file descriptor, which is handled by the catch below.
                    copyStream(getResources().getAssets().openFd(rscPath), photoFile);
                    // Asks the media scanner to index the new copy so it appears in galleries and,
                    // later, in the MediaStore query in setAsWallpaper.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localAssetUri));
                } catch (IOException e) {
                    e.printStackTrace();
                    // Removes whatever part of the copy was written before the failure.
                    photoFile.delete();
                }
            }
            return localAssetUri;
        }
        return null;
    }

    /**
     * Indexes the photo_files array by adapter position and prefixes the asset folder, so "a.jpg"
     * becomes "Gallery103245/gallery_667503_633959_103245/a.jpg"; an empty entry yields "". The
     * same position also indexes photo_index_files in the adapter.
     */
    private String getAssetPath(int position) {
        String photoFileName;
        String filePath = "";
        String[] photoFilenames = getResources()
                .getStringArray(com.calvilin.masterketawaayam.R.array.Gallery103245_photo_files);

        if (photoFilenames[position] != "") {
            photoFileName = photoFilenames[position];
            filePath = "Gallery103245/gallery_667503_633959_103245/" + photoFileName;
        }else
            filePath="";
        return filePath;
    }

    private static String uniqueFileUri(String path, String name, String ext) {
        int postfix = 0;
        String candidateName = name + ext;
        File candidate = new File(path, candidateName);
        while (candidate.exists()) {
            postfix++;
            candidateName = name + postfix + ext;
            candidate = new File(path, candidateName);
        }
        return "file://" + path + File.separator + candidateName;
    }

    /**
     * Copies the asset in 8192-byte chunks until read returns -1, then closes the input before the
     * output in the finally block.
     */
    private static void copyStream(AssetFileDescriptor assetFd, File destinationFile) throws IOException {
        int BUFFER_SIZE = 8192;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            try {
                in = new BufferedInputStream(assetFd.createInputStream());
                out = new BufferedOutputStream(new FileOutputStream(destinationFile));
                //Transfer bytes from in to out
                byte[] buffers = new byte[BUFFER_SIZE];
                int len;
                while ((len = in.read(buffers)) != -1) {
                    out.write(buffers, 0, len);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Rethrown so that copyAssetToPictures reaches its catch and deletes the partial
                // file.
                throw e;
            }
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }

    }

    /**
     * Does nothing when canSetWallpaper is false; otherwise it picks either the chooser route or a
     * direct stream into WallpaperManager.
     */
    private void setAsWallpaper(int position) {
        if (canSetWallpaper) {
            Uri localAssetUri;
            // On Gingerbread and later, or when WallpaperHelper asks for it, the photo goes
            // through a Pictures copy and a chooser; on older devices the asset is streamed
            // straight into WallpaperManager below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.needsStreamFallback()) {
                if (canSetWallpaper) {
                    String assetPath = getAssetPath(position);
                    if (assetPath != "") {
                        // canSetWallpaper is true here, so the copy is named "wallpaper" plus the
                        // original extension.
                        localAssetUri = copyAssetToPictures(position, canSetWallpaper);
                        File wpFile = new File(localAssetUri.getPath());
                        //Get file path of the wallpaper file
                        String wpFilePath = wpFile.getAbsolutePath();
                        Uri mediaContentUri = null;

                        //Query media database by path
                        ContentResolver resolver = getContentResolver();
                        // Looks for an existing media row whose DATA column equals the copy's
                        // absolute path; the scan requested in copyAssetToPictures runs
                        // asynchronously, so the row may not exist yet.
                        Cursor cursor = resolver.query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA
                                + "=? ",
                                new String[]{wpFilePath}, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor
                                    .getColumnIndex(MediaStore.MediaColumns._ID));
                            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            mediaContentUri = Uri.withAppendedPath(baseUri, String.valueOf(id));
                        } else if (wpFile.exists()) {
                            //If the file exists, but is not indexed in the database
                            //Index it now, then attempt to get the content URI
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, wpFilePath);
                            mediaContentUri = resolver.insert(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        // When no content URI could be obtained, the method ends quietly without
                        // touching the wallpaper.
                        if (mediaContentUri != null) {
                            //fire intent to let user select app to perform action
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(mediaContentUri, "image/*");
                            // The MIME type is also passed as a "mimeType" extra, in addition to
                            // the intent type.
                            intent.putExtra("mimeType", "image/*");
                            //set chooser title
                            int titleResId = com.calvilin.masterketawaayam.R.string.set_as_chooser_title;
                            intent = Intent.createChooser(intent, getString(titleResId));
                            // The chooser starts in a new task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException notFound) {
                                // No app handles the chooser: WallpaperHelper decides between
                                // opening the wallpaper settings and streaming the asset into
                                // WallpaperManager directly.
                                if (WallpaperHelper.canHandleAttachData()) {
                                    WallpaperHelper.openWallpaperSettings(this);
                                } else {
                                    try {
                                        if (assetPath != "") {

                                            try {
                                                // The flag is raised before setStream so that the
                                                // wallpaper-changed broadcast that follows finds it
                                                // set.
                                                wallpaperPending = true;
                                                InputStream inputStream = getResources().getAssets().open(assetPath);
                                                WallpaperManager wpm = WallpaperManager.getInstance(this);
                                                wpm.setStream(inputStream);
                                                inputStream.close();
                                            } catch (IOException e) {
                                                wallpaperPending = false;
                                                Toast
                                                        .makeText(
                                                                this,
                                                                com.calvilin.masterketawaayam.R.string.failed_to_set_wallpaper,
                                                                Toast.LENGTH_LONG)
                                                        .show();
                                            }
                                        }
                                    } catch (NullPointerException ignored) {
                                        //nothing to do
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Direct route: it streams from the asset itself, makes no Pictures copy and does
                // no MediaStore lookup.
                String assetPath = getAssetPath(position);
                if (assetPath != "") {

                    try {
                        wallpaperPending = true;
                        InputStream inputStream = getResources().getAssets().open(assetPath);
                        WallpaperManager wpm = WallpaperManager.getInstance(this);
                        wpm.setStream(inputStream);
                        inputStream.close();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast
                                .makeText(this,
                                        com.calvilin.masterketawaayam.R.string.failed_to_set_wallpaper,
                                        Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                com.calvilin.masterketawaayam.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The menu item id carries the adapter position, set in onCreateContextMenu, and the group id
     * picks the action (1 for wallpaper, 3 for share); id -1 is handed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int position = item.getItemId();
        if (position == -1) {
            result = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 1://Set as wallpaper
                    if (canSetWallpaper) {
                        // Both values are stored before the permission check, because the
                        // rationale dialog and onRequestPermissionsResult run later and need to
                        // know which photo to use.
                        pendingRequestCode = 2;
                        pendingPosition = position;
                        if (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

                            // Should we show an explanation?
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                final String request = getString(com.calvilin.masterketawaayam.R.string.file_save_permission_request);
                                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Gallery103245.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                                break;
                                        }
                                    }
                                };
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setMessage(request)
                                        .setPositiveButton(android.R.string.ok, onClick)
                                        .setNegativeButton(android.R.string.cancel, onClick)
                                        .create().show();
                            } else {
                                // Uses the literal request code 2, the same code that
                                // onRequestPermissionsResult handles.
                                ActivityCompat.requestPermissions(this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        2);
                            }
                        } else {
                            // The permission is already granted, so the wallpaper is set at once.
                            setAsWallpaper(pendingPosition);
                        }
                    }
                    break;
                // The adapter's context menu adds only groups 1 and 3, so group 2 does nothing.
                case 2:
                    break;
                case 3://Share
                    if (canShare) {
                        Intent intent = null;
                        if (canShare) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            // The type is always image/jpeg, whatever the asset's extension.
                            shareIntent.setType("image/jpeg");

                            String assetPath = getAssetPath(position);

                            if (assetPath != "") {

                                // Builds a content URI from the provider authority plus the asset
                                // path, so the receiving app reads the photo through that provider
                                // and no storage copy is needed.
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.calvilin.masterketawaayam.provider.FileAssetProvider" + "/" + assetPath));
                                intent = Intent.createChooser(shareIntent, getString(com.calvilin.masterketawaayam.R.string.share_using));
                            }
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperChangedReceiver, filter);

        if (adPlacement == (-1)) {
            // Resolved only on the first creation, while the field still holds -1.
            adPlacement = com.calvilin.masterketawaayam.AdConfig.getPlacement(this);
        }
        setToolbarTitle(com.calvilin.masterketawaayam.R.string.Gallery103245_activity_title);


        recyclerView = (RecyclerView) findViewById(com.calvilin.masterketawaayam.R.id.recycler);
        if (recyclerView != null) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            // The thumbnail is a third of the shorter screen side, and the column count is rounded
            // up so the grid fills the full width. Width 1000 and height 1920: min(333, 640) =
            // 333; 1000 / 333 = 3, and 3 < 3.003, so there are 4 columns and the size becomes 1000
            // / 4 = 250.
            thumbnailSize = Math.min(display.getWidth() / 3,
                    display.getHeight() / 3);
            columnCount = display.getWidth() / thumbnailSize;
            if (columnCount < (((double) display.getWidth()) / thumbnailSize)) {
                //final grid column counts
                columnCount += 1;
            }
            //Adjust the thumbnail size accordingly
            thumbnailSize = display.getWidth() / columnCount;

            // All items are square and of the same size, so RecyclerView can skip re-measuring
            // itself when the content changes.
            recyclerView.setHasFixedSize(true);

            switch (layoutType) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
            }

            recyclerView.setLayoutManager(layoutManager);
            adapter = new PhotoAdapter(this);

            //decoration if using Grid LayoutManager
            if (layoutType == 1) {
                recyclerView.addItemDecoration(new GridSpacingDecoration(this));
            }

            recyclerView.setAdapter(adapter);
        }

        LinearLayout contentLayout = (LinearLayout) findViewById(com.calvilin.masterketawaayam.R.id.contentAdLayout);
        // Ads are loaded into the content layout whether or not the recycler view was found.
        AdLoader.load(this, contentLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperChangedReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return (super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Only request code 2, the storage permission for wallpapers, is handled here; all other codes
     * go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    setAsWallpaper(pendingPosition);

                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(com.calvilin.masterketawaayam.R.layout.photo_index_main);
    }

    //Inner classes created for RecyclerView requirement
    public final class PhotoAdapter extends RecyclerView.Adapter {
        /**
         * An inner class, so it reads thumbnailSize, canSetWallpaper and canShare straight from
         * the enclosing activity.
         */
        private final LayoutInflater inflater;
        private Context context;
        private ThumbnailLoader imageLoader = null;
        /**
         * The thumbnail list is photo_index_files, while the outer methods read photo_files; the
         * same adapter position indexes both arrays.
         */
        int arrayResId = com.calvilin.masterketawaayam.R.array.Gallery103245_photo_index_files;

        /**
         * Taken from the enclosing activity when the adapter is constructed, before the
         * constructor body reads fileNames from it.
         */
        Resources resources = getResources();

        String fileNames[];

        /**
         * Sets the thumbnail to a square of thumbnailSize, opens the detail screen on a tap and
         * builds the long-press menu.
         */
        public final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
                View.OnCreateContextMenuListener {
            ImageView thumbnail = null;

            public PhotoViewHolder(View itemView) {
                super(itemView);

                // Full Size Image Click
                itemView.setOnClickListener(PhotoViewHolder.this);
                // The context-menu listener is set only when at least one menu action is
                // available, so otherwise a long press shows no menu.
                if (canSetWallpaper || canShare) {
                    itemView.setOnCreateContextMenuListener(PhotoViewHolder.this);
                }
                thumbnail = (ImageView) itemView.findViewById(com.calvilin.masterketawaayam.R.id.thumbnail);
                if (thumbnail != null) {
                    //final grid image size
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize,
                            thumbnailSize));
                }
            }

            @Override
            public void onClick(final View v) {
                // The adapter position is passed to the detail screen as "index_position".
                int position = getAdapterPosition();
                try {
                    // The detail activity is looked up by name; if the class is missing, the
                    // exception is ignored and the tap does nothing.
                    Class<?> contentActivityClass = Class
                            .forName("com.calvilin.masterketawaayam.Gallery103245_Content");
                    Intent intent = new Intent(Gallery103245.this, contentActivityClass);
                    // CLEAR_TOP brings back an existing detail screen above this one in the stack
                    // instead of stacking another copy on top of it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("index_position", position);
                    ContentNavigator.open(Gallery103245.this, intent);
                } catch (ClassNotFoundException e) {
                }
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                // Each entry stores the position as its item id and its action as the group id,
                // which is the layout onContextItemSelected decodes.
                int position = getAdapterPosition();
                menu.setHeaderTitle(com.calvilin.masterketawaayam.R.string.photo_context_menu_title);
                if (canSetWallpaper) {
                    int wallpaperId = com.calvilin.masterketawaayam.R.string.photo_context_menu_wallpaper;
                    menu.add(1, position, 0, wallpaperId);
                }
                if (canShare) {
                    int shareId = com.calvilin.masterketawaayam.R.string.photo_context_menu_share;
                    menu.add(3, position, 0, shareId);
                }
            }
        }

        public PhotoAdapter(final Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            imageLoader = ThumbnailLoader.from(context);
            // The file names are read once here, and their count becomes the item count.
            fileNames = resources.getStringArray(arrayResId);
        }

        @Override
        public int getItemCount() {
            return fileNames.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PhotoViewHolder viewHolder = (PhotoViewHolder) holder;
            if (viewHolder != null) {
                if (viewHolder.thumbnail != null) {
                    // Builds the same asset path prefix as getAssetPath, but from the index-file
                    // array.
                    String assetPath = "Gallery103245/gallery_667503_633959_103245/" + fileNames[position];
                    ThumbnailCallback callback = new ThumbnailCallback(viewHolder.thumbnail,
                            assetPath);
                    // The tag records which asset this view is waiting for; when load returns a
                    // drawable at once, it is shown immediately and the tag is cleared.
                    viewHolder.thumbnail.setTag(assetPath);
                    BitmapDrawable thumbnail = imageLoader.load(assetPath, callback);
                    if (thumbnail != null) {
                        viewHolder.thumbnail.setImageDrawable(thumbnail);
                        viewHolder.thumbnail.setTag(null);
                    }
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(com.calvilin.masterketawaayam.R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(view);
        }
    }

    /**
     * Runs on every wallpaper-changed broadcast while registered, but shows the success toast only
     * when wallpaperPending is set, then clears the flag so the toast appears once per request.
     */
    private final class WallpaperChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, com.calvilin.masterketawaayam.R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
}
