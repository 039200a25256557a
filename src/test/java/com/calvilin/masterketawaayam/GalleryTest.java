/*
 * Checks the photo gallery screen and its detail screen under Robolectric. It covers the thumbnail
 * grid, opening a photo, and the context actions that copy a photo for wallpaper or share it
 * through the file asset provider. It also checks the provider's own answers and the options menu.
 * Each test launches the gallery fresh, after setUp has emptied the pictures subfolder and
 * installed LegacyMediaStore. Context actions are driven with hand-built items: the group picks
 * the action and the id picks the photo. Tests that need thumbnails poll for them with
 * waitForThumbnails.
 */
package com.calvilin.masterketawaayam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private static final String AUTHORITY = "com.calvilin.masterketawaayam.provider.FileAssetProvider";
    /**
     * The trailing slash lets a file name be appended directly.
     */
    private static final String FOLDER = "Gallery103245/gallery_667503_633959_103245/";

    private Application application;
    private File picturesFolder;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        picturesFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "master ayam ketawa Juara");
        // Emptied before each test so that the first copy is always named wallpaper.jpg; listFiles
        // returns null when the folder does not exist, and that case is skipped.
        File[] old = picturesFolder.listFiles();
        if (old != null) {
            for (File f : old) {
                f.delete();
            }
        }
        // Replaces the app's media store with LegacyMediaStore, whose insert accepts a path.
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
    }

    @Test
    public void gridShowsOneLoadedThumbnailPerIndexFile() throws Exception {
        Gallery103245 activity = Robolectric.buildActivity(Gallery103245.class).setup().get();
        List<ImageView> thumbnails = waitForThumbnails(activity);
        int expected = application.getResources().getStringArray(R.array.Gallery103245_photo_index_files).length;
        // One thumbnail per entry in the photo index array: an array of 4 entries expects 4 views,
        // each holding a decoded bitmap.
        assertEquals(expected, thumbnails.size());
        for (ImageView thumbnail : thumbnails) {
            assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable);
        }
    }

    @Test
    public void tapOpensTheContentScreenWhichShowsThePhoto() throws Exception {
        Gallery103245 activity = Robolectric.buildActivity(Gallery103245.class).setup().get();
        ImageView first = waitForThumbnails(activity).get(0);
        ((View) first.getParent()).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Gallery103245_Content.class.getName(), started.getComponent().getClassName());
        // The first thumbnail opens index 0; -1 is the default, so a missing extra fails the
        // check.
        assertEquals(0, started.getIntExtra("index_position", -1));

        // The captured intent is fed to a fresh content activity, which shows the photo by the end
        // of setup.
        Gallery103245_Content content = Robolectric.buildActivity(Gallery103245_Content.class, started).setup().get();
        Drawable photo = ((ImageView) content.findViewById(R.id.photo)).getDrawable();
        assertTrue(photo instanceof BitmapDrawable);
        assertNotNull(((BitmapDrawable) photo).getBitmap());
    }

    @Test
    public void setAsWallpaperCopiesThePhotoAndOffersAChooser() {
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Gallery103245 activity = Robolectric.buildActivity(Gallery103245.class).setup().get();

        // Group 1 at id 0 asks for the wallpaper of the first photo; true means the item was
        // handled.
        assertTrue(activity.onContextItemSelected(contextItem(1, 0)));

        assertTrue(new File(picturesFolder, "wallpaper.jpg").isFile());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ATTACH_DATA intent for the copied photo.
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
    }

    @Test
    public void withNothingToAttachTheWallpaperIsSetFromTheAssetAndTheToastFollows() throws Exception {
        // Clears the static slot that the shadow fills, so a value left by another test cannot
        // pass the byte comparison.
        WallpaperManagerShadow.wallpaper = null;
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // No activity resolves the chooser, so startActivity throws ActivityNotFoundException
        shadowOf(application).checkActivities(true);
        Gallery103245 activity = Robolectric.buildActivity(Gallery103245.class).setup().get();

        assertTrue(activity.onContextItemSelected(contextItem(1, 0)));
        // No activity was started and no toast has been shown yet; the toast appears only once the
        // idle below runs the posted work.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();

        // Position 0 is photo_1.jpg, so the wallpaper must equal its bytes exactly.
        byte[] photo = application.getAssets().open(FOLDER + "photo_1.jpg").readAllBytes();
        assertArrayEquals(photo, WallpaperManagerShadow.wallpaper);
        assertEquals(application.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void secondWallpaperGetsAUniqueName() {
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Gallery103245 activity = Robolectric.buildActivity(Gallery103245.class).setup().get();

        activity.onContextItemSelected(contextItem(1, 0));
        // A second copy made while wallpaper.jpg exists gets the suffix 1, giving wallpaper1.jpg.
        activity.onContextItemSelected(contextItem(1, 1));

        assertTrue(new File(picturesFolder, "wallpaper.jpg").isFile());
        assertTrue(new File(picturesFolder, "wallpaper1.jpg").isFile());
    }

    @Test
    public void shareSendsTheProviderUriOfThePhoto() {
        Gallery103245 activity = Robolectric.buildActivity(Gallery103245.class).setup().get();

        // Group 3 is the share action; id 0 is again photo_1.jpg.
        activity.onContextItemSelected(contextItem(3, 0));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The stream is the provider URI built from the asset path, not a file path.
        assertEquals(Uri.parse("content://" + AUTHORITY + "/" + FOLDER + "photo_1.jpg"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void providerAnswersSizeNameAndTypeAndRefusesMissingFiles() throws Exception {
        FileAssetProvider provider = Robolectric.setupContentProvider(FileAssetProvider.class, AUTHORITY);
        Uri uri = Uri.parse("content://" + AUTHORITY + "/" + FOLDER + "photo_1.jpg");
        AssetFileDescriptor asset = application.getAssets().openFd(FOLDER + "photo_1.jpg");
        // The expected size is read straight from the asset descriptor's length.
        long size = asset.getLength();
        asset.close();

        // Even with a null projection, the cursor must carry DISPLAY_NAME and SIZE.
        Cursor cursor = provider.query(uri, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("photo_1.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        assertEquals(size, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        assertEquals("image/jpeg", provider.getType(uri));

        Uri missing = Uri.parse("content://" + AUTHORITY + "/" + FOLDER + "missing.jpg");
        try {
            // A missing path must throw FileNotFoundException, with unable_to_open_file formatted
            // with the whole URI as its message.
            provider.openAssetFile(missing, "r");
            fail("a missing file must not open");
        } catch (FileNotFoundException e) {
            assertEquals(application.getString(R.string.unable_to_open_file, missing), e.getMessage());
        }
    }

    @Test
    public void optionsMenuListsTheOtherScreens() {
        Gallery103245 activity = Robolectric.buildActivity(Gallery103245.class).setup().get();
        Menu menu = new RoboMenu(activity);

        activity.onCreateOptionsMenu(menu);

        // Exactly two items, in this order: the two audio screens.
        assertEquals(2, menu.size());
        assertEquals(application.getString(R.string.Audio194153_activity_title), menu.getItem(0).getTitle().toString());
        assertEquals(application.getString(R.string.Audio194169_activity_title), menu.getItem(1).getTitle().toString());
        assertTrue(activity.onOptionsItemSelected(menu.getItem(0)));
        assertEquals(Audio194153.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The device's media store as the app (target API 30) expects it: it indexes a file by its path.
     * Robolectric's own media store refuses the path column (scoped storage).
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Incremented before use, so the first insert returns a URI ending in /1 and the next in
         * /2; the count is kept per provider instance.
         */
        private long lastId = 0;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Queries find nothing, and delete and update report zero rows; only insert does any
            // work.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, ++lastId);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * The test's convention: the group selects the action and the item id is the photo position.
     */
    private static MenuItem contextItem(int groupId, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(groupId);
        return item;
    }

    /** Runs the main looper until every thumbnail has its drawable (the loader decodes in the background). */
    private static List<ImageView> waitForThumbnails(Gallery103245 activity) throws InterruptedException {
        View recycler = activity.findViewById(R.id.recycler);
        List<ImageView> thumbnails = new ArrayList<>();
        // Ten seconds of wall time; after that the list is returned as it stands, so the caller's
        // assertions report the failure instead of hanging.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Rebuilt on every pass, because rows may be bound or rebound between idles.
            thumbnails.clear();
            collectThumbnails(recycler, thumbnails);
            // An empty list counts as not loaded, so the loop waits for the first binding; any
            // thumbnail without a drawable also clears the flag.
            boolean loaded = !thumbnails.isEmpty();
            for (ImageView thumbnail : thumbnails) {
                loaded &= thumbnail.getDrawable() != null;
            }
            if (loaded || System.currentTimeMillis() > deadline) {
                return thumbnails;
            }
            // Real sleep gives the background decoding time to finish.
            Thread.sleep(10);
        }
    }

    private static void collectThumbnails(View view, List<ImageView> out) {
        // Depth-first in child order, so thumbnails come back in layout order; a match is taken
        // without searching inside it.
        if (view.getId() == R.id.thumbnail && view instanceof ImageView) {
            out.add((ImageView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectThumbnails(group.getChildAt(i), out);
            }
        }
    }
}
