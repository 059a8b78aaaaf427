package com.norvabex.saqplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.norvabex.saqplayer.Activities.MainActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, as the host runs it: mvn -q test -Dtest=AppStart -Dvideos=FOLDER [-Dpng=FILE].
 * Installs the providers, grants storage, lists the folder's video files in the media store,
 * starts MainActivity, prints the title and the rows, and writes a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * The host's part: the providers that the system would create, the user's yes to the storage
     * prompt, and the media scanner's rows; then MainActivity as the launcher starts it.
     */
    public static MainActivity start(File videosFolder) {
        Robolectric.setupContentProvider(PicassoProvider.class);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        scan(application, videosFolder);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void scan(Application application, File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(name.toLowerCase()));
            if (file.isDirectory()) {
                scan(application, file);
            } else if (mime != null && mime.startsWith("video/")) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
                values.put(MediaStore.Video.Media.TITLE, name.substring(0, name.lastIndexOf('.')));
                values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
                values.put(MediaStore.Video.Media.SIZE, file.length());
                values.put(MediaStore.Video.Media.DATE_ADDED, file.lastModified() / 1000);
                values.put(MediaStore.Video.Media.MIME_TYPE, mime);
                application.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
    }

    /**
     * Runs what is due on the main thread, then returns the list on show.
     */
    public static RecyclerView shownList(MainActivity activity, int listId) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(listId);
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = start(new File(System.getProperty("videos", ".")));
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = shownList(activity, R.id.rv_videos);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(((TextView) row.findViewById(R.id.tv_title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.tv_duration)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.tv_size)).getText());
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("png", "target/screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
