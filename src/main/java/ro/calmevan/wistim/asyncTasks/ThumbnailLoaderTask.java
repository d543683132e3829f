/*
 * Turns one file path into a Bitmap on a background thread. An existing image gets a thumbnail
 * scaled to width x height, and an existing video gets a micro-size frame. Anything else gets a
 * bundled icon, chosen first by MIME type and then by extension. Image and video results are
 * shared between tasks through a static LruCache keyed by the path.
 */
package ro.calmevan.wistim.asyncTasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.collection.LruCache;

import java.io.File;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.utils.Utils;

public class ThumbnailLoaderTask extends AsyncTask<Void, Void, Bitmap> {

    Context context;
    String filePath;
    int width, height;
    /**
     * Read from WistimApp once, when this class is first initialised; if it is null at that
     * moment, both helpers below skip caching for the life of the class.
     */
    static LruCache<String, Bitmap> cache = WistimApp.cache;

    private static Bitmap cacheTryGet(String key) {
        return cache != null ? cache.get(key) : null;
    }

    /**
     * Returns the value previously stored under the key, or null.
     */
    private static Bitmap cacheTryPut(String key, Bitmap bitmap) {
        return cache != null ? cache.put(key, bitmap) : null;
    }

    public ThumbnailLoaderTask(Context context, String filePath, int width, int height) {
        this.context = context;
        this.filePath = filePath;
        this.width = width;
        this.height = height;
    }


    @Override
    protected Bitmap doInBackground(Void... voids) {
        // An empty path gets the generic icon without touching the file system or the cache.
        if (filePath.isEmpty()) {

            return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_other);
        }

        File imgFile = new File(filePath);

        String fileExt = Utils.getFileExtension(filePath);

        Bitmap thumbnail = null;

        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);

        if (null == mimeType) {
            Log.e("ThumbnailLoaderTask", "Mime type is null");
        } else if (mimeType.startsWith("image")) {
            if (imgFile.exists()) {
                // The key is the path alone, so a later request for the same file with another
                // width or height gets the size that was cached first.
                Bitmap bitmapFromCache = cacheTryGet(filePath);
                if (null != bitmapFromCache) return bitmapFromCache;
                Bitmap myBitmap = BitmapFactory.decodeFile(filePath);
                // extractThumbnail scales and centre-crops the decoded image to exactly width x
                // height.
                thumbnail = ThumbnailUtils.extractThumbnail(myBitmap, width, height);
                // LruCache rejects null values, e.g. when the file cannot be decoded
                if (null != thumbnail) cacheTryPut(filePath, thumbnail);
                return thumbnail;
            }
            else return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_img);
        } else if (mimeType.startsWith("video")) {
            if (imgFile.exists()) {
                Bitmap tempThumbnail = cacheTryGet(filePath);
                if (null != tempThumbnail) return tempThumbnail;
                // A missing file, or a frame that cannot be extracted, leaves thumbnail null and
                // ends at the video icon below.
                thumbnail = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MICRO_KIND);
            }

            if (null == thumbnail) return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_video);
            // Like the image branch, this writes to the cache through cacheTryPut.
            cacheTryPut(filePath, thumbnail);
            return thumbnail;

        }

        // Reached only when the MIME type is null or is neither image nor video; an extension not
        // listed here falls through to the generic icon.
        switch (fileExt) {
            case "txt":
            case "text":
            case "csv":
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_txt);
            case "doc":
            case "docx":
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_doc);
            case "ppt":
            case "pptx":
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_ppt);
            case "xls":
            case "xlsx":
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_xls);
            case "pdf":
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_pdf);
        }

        return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_other);
    }
}
