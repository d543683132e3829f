/*
 * Static helpers shared across the app: typefaces loaded from assets and cached, email and phone
 * checks, a connectivity check, calendar-day comparison and day counting, file saving and copying,
 * bitmap sampling, resizing and center-square cropping, file picking through a chooser, and
 * opening an app's store page. Most file and image writers catch exceptions rather than throwing
 * them. They wrap the exception in a LogEntry, write it to LogDS, also send it to RemoteLog when
 * RemoteConfig.remoteLoggingEnabled is set, and then return false or null. The bitmap paths first
 * decode bounds only, derive inSampleSize from outWidth/outHeight, then decode again at reduced
 * size.
 */
package ro.calmevan.wistim.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.util.Patterns;

import androidx.fragment.app.Fragment;

import com.calmevan.distrib.remoteLogging.LogEntry;
import com.calmevan.distrib.remoteLogging.RemoteLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.data_sets.LogDS;

/**
 * Has only static members; the four typeface fields are process-wide state shared by every caller.
 */
public class Utils {
    /**
     * Tag used on log messages.
     */
    public final static String TAG = Utils.class.getSimpleName();
    /**
     * Each cached typeface stays null until its getter first runs; after that the same instance is
     * returned.
     */
    private static Typeface FontHelveticaRegular;
    private static Typeface FontOpenSans;
    private static Typeface FontOpenSansItalic;
    private static Typeface FontOpenSansSemibold;

    public final static String DATE_FORMAT = "dd/MM/yyyy";

    public final static SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat(DATE_FORMAT, Locale.FRANCE);


    /**
     * Reads the font from the assets "fonts" folder on the first call only. Later calls return the
     * cached object and never use the passed context, so any context works after the first load.
     */
    public static Typeface getFontHelveticaRegular(Context context) {
        if (FontHelveticaRegular == null)
            FontHelveticaRegular = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaRegular.ttf");
        return FontHelveticaRegular;
    }

    public static Typeface getFontOpenSans(Context context) {
        if (FontOpenSans == null)
            FontOpenSans = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans.ttf");
        return FontOpenSans;
    }

    public static Typeface getFontOpenSansItalic(Context context) {
        if (FontOpenSansItalic == null)
            FontOpenSansItalic = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSansItalic.ttf");
        return FontOpenSansItalic;
    }

    public static Typeface getFontOpenSansSemibold(Context context) {
        if (FontOpenSansSemibold == null)
            FontOpenSansSemibold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSansSemibold.ttf");
        return FontOpenSansSemibold;
    }

    /**
     * A null input gives false instead of throwing. Otherwise the whole sequence must match
     * Android's Patterns.EMAIL_ADDRESS; a partial match is not enough.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Accepts any number of leading plus signs, an optional "(", one to four digits, an optional
     * ")", and then any mix of digits, whitespace, hyphens, dots and slashes. For example, "+33
     * 1-23.45/67" matches. "+33 (0)1" fails because a parenthesis after the first digit group is
     * not in the trailing character class. An empty string fails because at least one digit is
     * required.
     */
    final static Pattern frenchPhoneNumber = Pattern.compile("^[+]*[(]{0,1}[0-9]{1,4}[)]{0,1}[-\\s\\./0-9]*$");
    public static final boolean isValidPhoneNumber(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return frenchPhoneNumber.matcher(target).matches();
        }
    }

    /**
     * Gives true only when the active network is Wi-Fi or mobile and reports itself connected. A
     * null context, a missing service, no active network or any other network type gives false.
     */
    public static boolean isOnline(Context context) {
        if (context == null)
            return false;

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null)
            return false;

        NetworkInfo netInfo = connManager.getActiveNetworkInfo();
        if (netInfo != null) {
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
                return netInfo.isConnected();
            if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                return netInfo.isConnected();
        }
        return false;
    }

    public static boolean isNotEmpty(List<?> list) {
        return list != null && !list.isEmpty();
    }

    /**
     * Two calendars match only when era, year and day-of-year are all equal. Each value is read
     * from its own calendar's fields, so time of day is ignored.
     */
    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Wraps both dates in calendars using the default time zone, then counts the days with the
     * Calendar overload.
     */
    public static int daysBetween(Date startDate, Date endDate) {
        Calendar start = Calendar.getInstance();
        start.setTime(startDate);
        Calendar end = Calendar.getInstance();
        end.setTime(endDate);
        return daysBetween(start, end);
    }

    /**
     * Works on clones because the loop below moves one calendar back year by year, and the
     * caller's objects must stay unchanged. The result is non-negative whichever argument is
     * later, and time of day is ignored.
     */
    public static int daysBetween(Calendar day1, Calendar day2) {
        Calendar later = (Calendar) day1.clone();
        Calendar earlier = (Calendar) day2.clone();
        if (later.get(Calendar.YEAR) == earlier.get(Calendar.YEAR)) {
            // Within one year, the count is just the distance between the two day-of-year values.
            return Math.abs(later.get(Calendar.DAY_OF_YEAR) - earlier.get(Calendar.DAY_OF_YEAR));
        }
        // make sure "later" holds the date in the later year
        if (earlier.get(Calendar.YEAR) > later.get(Calendar.YEAR)) {
            Calendar temp = earlier;
            earlier = later;
            later = temp;
        }
        // Keeps the later date's day-of-year before the loop changes its year.
        int laterDayOfYear = later.get(Calendar.DAY_OF_YEAR);
        int extraDays = 0;
        // Steps back one year at a time and adds the length of each year stepped into. For
        // example, day 365 of a 365-day year and day 1 of the next year give one pass adding 365,
        // and then 365 − 365 + 1 = 1.
        while (later.get(Calendar.YEAR) > earlier.get(Calendar.YEAR)) {
            later.add(Calendar.YEAR, -1);
            extraDays += later.getActualMaximum(Calendar.DAY_OF_YEAR);
        }
        return extraDays - earlier.get(Calendar.DAY_OF_YEAR) + laterDayOfYear;
    }

    /**
     * Compares against the current moment in the default time zone, using the same era, year and
     * day-of-year rule.
     */
    public static boolean isToday(Calendar cal) {
        return isSameDay(cal, Calendar.getInstance());
    }


    public static boolean fileExists(String filename) {
        File file = new File(filename);
        return file.exists();
    }


    /**
     * Creates every missing parent directory of f. A failure is only logged, so the write that
     * follows is what fails.
     */
    static public void makeFolderIfNotExist(File f) {
        File p = f.getParentFile();
        if (!p.exists()) {
            if (!p.mkdirs()) {
                Log.e(TAG, "Couldn't create dir: " + p);
            }
        }
    }


    /**
     * Copies the stream in 1 KB chunks until read returns -1, replacing any existing file. It
     * returns false on a null argument or on any exception. The caller's input stream is not
     * closed here.
     */
    public static boolean saveStreamToFile(InputStream inStream, String fileName) {
        if ((inStream != null) && (fileName != null)) {
            File f = new File(fileName);
            makeFolderIfNotExist(f);
            try {
                FileOutputStream out = new FileOutputStream(f);
                BufferedOutputStream bos = new BufferedOutputStream(out);

                byte[] buf = new byte[1024];

                int n;
                while ((-1 != (n = inStream.read(buf)))) {
                    bos.write(buf, 0, n);
                }
                bos.close();
                Log.i(TAG, "File saved : " + fileName);
                return true;
            } catch (Exception e) {
                // deleteOnExit only schedules removal for when the VM exits, so a partly written
                // file stays on disk until then.
                f.deleteOnExit();
                // Pattern repeated in this class: the exception goes into a LogEntry of type
                // "Exception". It is always written to LogDS, and also to RemoteLog when remote
                // logging is enabled.
                LogEntry logEntry = new LogEntry();
                logEntry.type = "Exception";
                logEntry.data = e;
                if (RemoteConfig.remoteLoggingEnabled) {
                    RemoteLog.write(logEntry);
                }
                LogDS.getInstance().write(logEntry);
            }
        }
        return false;
    }

    /**
     * Always writes PNG, whatever the file name's extension. For PNG, Android ignores the quality
     * argument. The result becomes true once compress returns without throwing.
     */
    public static boolean saveImageToFile(Bitmap bitmap, String fileName) {
        File f = new File(fileName);
        makeFolderIfNotExist(f);
        FileOutputStream out = null;
        boolean result = false;
        try {
            out = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            result = true;
        } catch (Exception e) {
            LogEntry logEntry = new LogEntry();
            logEntry.type = "Exception";
            logEntry.data = e;
            if (RemoteConfig.remoteLoggingEnabled) {
                RemoteLog.write(logEntry);
            }
            LogDS.getInstance().write(logEntry);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                LogEntry logEntry = new LogEntry();
                logEntry.type = "Exception";
                logEntry.data = e;
                if (RemoteConfig.remoteLoggingEnabled) {
                    RemoteLog.write(logEntry);
                }
                LogDS.getInstance().write(logEntry);
            }
        }
        return result;
    }

    /**
     * Creates missing parent directories and the destination file, then overwrites it in 1 KB
     * chunks. The loop stops when read returns 0 or -1. IOExceptions are not caught but go to the
     * caller.
     */
    public static void copy(File src, File dst) throws IOException {
        makeFolderIfNotExist(dst);
        if (!dst.exists())
            dst.createNewFile();
        FileInputStream in = new FileInputStream(src);
        FileOutputStream out = new FileOutputStream(dst);
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Unlike saveStreamToFile, this closes the caller's input stream after a normal copy.
     * Exceptions propagate to the caller.
     */
    public static void copy(InputStream in, File dst) throws IOException {
        makeFolderIfNotExist(dst);
        if (!dst.exists())
            dst.createNewFile();
        FileOutputStream out = new FileOutputStream(dst);
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }


    /**
     * Width-only sampling: the rounded ratio of actual width to requested width, or 1 when the
     * image is not wider. For example, 4000 over 1000 gives 4, and 1500 over 1000 rounds 1.5 up to
     * 2.
     */
    private static int calculateInSampleSize(
                BitmapFactory.Options options, int reqWidth) {
        // Raw height and width of image
        int width = options.outWidth;
        int inSampleSize = 1;

        if (width > reqWidth) {
            inSampleSize = Math.round((float)width / (float)reqWidth);
        }

        return inSampleSize;
    }


    /**
     * A requested height of 0 falls back to the width-only rule. Otherwise the smaller of the two
     * rounded ratios is taken, so the tighter side stays at least near its requested size. For
     * example, 4000x3000 with 1000x1000 gives ratios 4 and 3, and 3 is used. BitmapFactory then
     * applies its own power-of-two rounding to this value.
     */
    private static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        if (reqHeight == 0)
            return calculateInSampleSize(options, reqWidth);

        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and
            // width
            final int heightRatio = Math.round((float) height
                    / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * @param image path of the image to be resized
     * @param size dimension of larger size if resizeLongSide is true
     * or of smaller size otherwise
     * @param resizeLongSide if set resize the long side at provide size
     *                       otherwise resize the short size for the one given;
     */
    public static boolean resizeImageKeepAspect(String image, int size, boolean resizeLongSide) {
        // A bounds-only decode reads the size without loading pixels. The method returns false if
        // no size could be read or if the ratio is exactly 1. Otherwise it decodes a sampled
        // bitmap, scales it to the exact target and writes it back over the same path. For
        // example, 4000x3000 with size 1000 and long side chosen gives ratio 0.25, target 1000x750
        // and inSampleSize 4. A ratio above 1 enlarges the image.
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeFile(image, bmpFactoryOptions);

        int width = bmpFactoryOptions.outWidth;
        int height = bmpFactoryOptions.outHeight;

        if (width == 0 || height == 0)
            return false;

        int smallSide = Math.min(width, height);
        int longSide = Math.max(width, height);
        float ratio = resizeLongSide ? (float)size/longSide: (float)size/smallSide;

        if (ratio == 1)
            return false;

        // Compound assignment casts the float product back to int, truncating it: 3001 × 0.25 =
        // 750.25 becomes 750.
        width *= ratio;
        height *= ratio;

        bmpFactoryOptions.inSampleSize = calculateInSampleSize(bmpFactoryOptions, width, height);
        bmpFactoryOptions.inJustDecodeBounds = false;
        bmp = BitmapFactory.decodeFile(image, bmpFactoryOptions);


        Bitmap.CompressFormat compressFormat;
        int quality;
        // outMimeType comes from the decode. PNG and WebP keep their format at quality 90, and any
        // other type is written as JPEG at quality 95.
        switch (bmpFactoryOptions.outMimeType) {
            case "image/png":
                compressFormat = Bitmap.CompressFormat.PNG;
                quality = 90;
                break;
            case "image/webp":
                compressFormat = Bitmap.CompressFormat.WEBP;
                quality = 90;
                break;
            default: //JPEG or other
                compressFormat = Bitmap.CompressFormat.JPEG;
                quality = 95;
                break;
        }

        if (bmp != null) {
            // Filtering is off, so scaling uses nearest-neighbour sampling.
            Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, width, height, false);

            OutputStream out = null;
            boolean bSuccess = false;
            try {
                // Writes to the input path itself, so the original file is replaced by the resized
                // one.
                out = new BufferedOutputStream(new FileOutputStream(image));
                scaledBmp.compress(compressFormat, quality, out);
                out.flush();
                Log.i(TAG, "File saved : " + image);
                bSuccess = true;
            } catch (Exception e) {
                LogEntry logEntry = new LogEntry();
                logEntry.type = "Exception";
                logEntry.data = e;
                if (RemoteConfig.remoteLoggingEnabled) {
                    RemoteLog.write(logEntry);
                }
                LogDS.getInstance().write(logEntry);
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    LogEntry logEntry = new LogEntry();
                    logEntry.type = "Exception";
                    logEntry.data = e;
                    if (RemoteConfig.remoteLoggingEnabled) {
                        RemoteLog.write(logEntry);
                    }
                    LogDS.getInstance().write(logEntry);
                }
            }
            return bSuccess;
        }
        return false;
    
    }

    /**
     * Resize and save image
     * @param image path of image
     * @param newimage path of output
     * @param size new side of image
     **/
    public static boolean resizeAndSaveImage(String image, String newimage, int size) {
        // Produces a square PNG of side size at newimage. A non-square image has its centered
        // square cut out at full resolution through a region decoder. A square image is decoded
        // with sampling instead. Either way the bitmap is then scaled to size×size when its short
        // side differs from size.
        int width, height, minSize;
        BufferedOutputStream out = null;
        BitmapRegionDecoder bmpRgnDecoder = null;
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inJustDecodeBounds = true; //to get the size of the image
        Bitmap bmp = BitmapFactory.decodeFile(image, bmpFactoryOptions);

        width = bmpFactoryOptions.outWidth;
        height = bmpFactoryOptions.outHeight;
        minSize = Math.min(width, height);

        if (width != height) {
            try {
                // crop the centered square region of the image
                bmpRgnDecoder = BitmapRegionDecoder.newInstance(image, false);
                if (width > height) {
                    float centerX = width / 2f;
                    // Example for 4000x3000: minSize is 3000 and centerX is 2000, so the region
                    // runs from x 500 to 3500 over the full height. minSize / 2 is integer
                    // division, so an odd minSize loses one pixel.
                    bmp = bmpRgnDecoder.decodeRegion(new Rect((int)(centerX - minSize / 2), 0, (int)(centerX + minSize / 2), minSize), bmpFactoryOptions);
                }
                else{
                    float centerY = height / 2f;
                    bmp = bmpRgnDecoder.decodeRegion(new Rect(0, (int)(centerY - minSize / 2), minSize, (int)(centerY + minSize / 2)), bmpFactoryOptions);
                }
            } catch (IOException e) {
                LogEntry logEntry = new LogEntry();
                logEntry.type = "Exception";
                logEntry.data = e;
                if (RemoteConfig.remoteLoggingEnabled) {
                    RemoteLog.write(logEntry);
                }
                LogDS.getInstance().write(logEntry);
                // An IOException from creating or using the region decoder ends the method with
                // false, after logging.
                return false;
            } finally {
                // The region decoder is released on every path out of the try block.
                if (bmpRgnDecoder != null) {
                    bmpRgnDecoder.recycle();
                }
            }
        }
        else{
            // Square images skip cropping and are decoded with sampling. For example, 4000x4000
            // with size 1000 decodes at 1000x1000 through inSampleSize 4.
            bmpFactoryOptions.inSampleSize = calculateInSampleSize(bmpFactoryOptions, size, size);
            bmpFactoryOptions.inJustDecodeBounds = false;
            bmp = BitmapFactory.decodeFile(image, bmpFactoryOptions);
        }

        // Compares the original short side, not the decoded bitmap's size, so a sampled bitmap
        // still passes through the filtered scale to exactly size×size.
        if (bmp != null && minSize != size) {
            bmp = Bitmap.createScaledBitmap(bmp, size, size, true);
        }

        if (bmp != null) {
            boolean bSuccess = false;

            try {
                out = new BufferedOutputStream(new FileOutputStream(newimage));
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                Log.i(TAG, "File saved : " + newimage);
                bSuccess = true;
            } catch (Exception e) {
                LogEntry logEntry = new LogEntry();
                logEntry.type = "Exception";
                logEntry.data = e;
                if (RemoteConfig.remoteLoggingEnabled) {
                    RemoteLog.write(logEntry);
                }
                LogDS.getInstance().write(logEntry);
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    LogEntry logEntry = new LogEntry();
                    logEntry.type = "Exception";
                    logEntry.data = e;
                    if (RemoteConfig.remoteLoggingEnabled) {
                        RemoteLog.write(logEntry);
                    }
                    LogDS.getInstance().write(logEntry);
                }
            }

            return bSuccess;
        }
        return false;
    }


    /**
     * Crops the centered square whose side is the shorter dimension. newHeight works out to the
     * width when the image is taller and to the height otherwise, so both sides always equal the
     * minimum. For example, 300x200 gives a 200x200 square starting at x 50, y 0. A negative
     * offset is clamped to 0.
     */
    public static Bitmap cropToSquare(Bitmap bitmap){
        int width  = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth = (height > width) ? width : height;
        int newHeight = (height > width)? height - ( height - width) : height;
        int cropW = (width - height) / 2;
        cropW = (cropW < 0)? 0: cropW;
        int cropH = (height - width) / 2;
        cropH = (cropH < 0)? 0: cropH;

        return Bitmap.createBitmap(bitmap, cropW, cropH, newWidth, newHeight);
    }

    /**
     * Two-pass decode into ARGB_8888. A reqHeight of 0 selects width-only sampling. It returns
     * null when an exception is caught, and BitmapFactory itself also returns null for a file it
     * cannot decode.
     */
    public static Bitmap decodeSampledBitmapFromResourceMemOpt(
            String filePath, int reqWidth, int reqHeight) {

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true; //1st decode to check bmp dims
            BitmapFactory.decodeFile(filePath, options);

            // calc sample size for the requested dimensions
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // decode bitmap into memory
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeFile(filePath, options);
        } catch (Exception e) {
            LogEntry logEntry = new LogEntry();
            logEntry.type = "Exception";
            logEntry.data = e;
            if (RemoteConfig.remoteLoggingEnabled) {
                RemoteLog.write(logEntry);
            }
            LogDS.getInstance().write(logEntry);
        }
        return null;
    }


    /**
     * The extension is taken only when the last dot comes after the last forward or back slash,
     * and it is lowercased. For example, "a/b.JPG" gives "jpg". "dir.v2/file" gives "" because the
     * dot sits in a directory name. A name with no dot or with a trailing dot also gives "".
     */
    public static String getFileExtension(String fileName) {
        int i = fileName.lastIndexOf('.');
        int p = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        return i > p ? fileName.substring(i+1).toLowerCase() : "";
    }


    /**
     * The first MIME type becomes the intent type and the full array goes into EXTRA_MIME_TYPES.
     * With no types, no type is set at all. If no installed activity resolves the intent, nothing
     * happens. Otherwise the result reaches the activity's onActivityResult with requestCode.
     */
    public static void selectFileFromDevice(Activity activity, String[] mimeTypes, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        if (mimeTypes != null && mimeTypes.length > 0) {
            intent.setType(mimeTypes[0]);
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }

        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.select_file)), requestCode);
        }
    }

    /**
     * Same as the Activity overload, but the result is delivered to the fragment.
     * fragment.getActivity() is dereferenced, so the fragment must be attached.
     */
    public static void selectFileFromDevice(Fragment fragment, String[] mimeTypes, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        if (mimeTypes != null && mimeTypes.length > 0) {
            intent.setType(mimeTypes[0]);
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }

        if (intent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
            fragment.startActivityForResult(Intent.createChooser(intent, fragment.getString(R.string.select_file)), requestCode);
        }
    }

    /**
     * The name is a random UUID plus ".jpg" inside the app's private files directory, and an empty
     * file is created there. The boolean from createNewFile is not checked.
     */
    public static File createInternalPhotoFile(Context context) throws IOException {
        String fileName = UUID.randomUUID().toString() + ".jpg";
        File filesDir = context.getFilesDir();
        File file = new File(filesDir, fileName);
        file.createNewFile();

        return file;
    }

    /**
     * Presence is judged by a launch intent, so an installed package with no launcher activity
     * counts as not installed.
     */
    public static boolean isAppInstalled(final Context context, String packageName) {
        return context.getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

    /**
     * Tries the market: scheme first. Only when no activity handles it does it fall back to the
     * https Play Store page. It returns false only when both attempts throw
     * ActivityNotFoundException.
     */
    public static boolean promptInstallApp(final Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        boolean marketFound = false;
        try {
            context.startActivity(intent);
            marketFound = true;
        } catch (ActivityNotFoundException ex) {
        }

        if (marketFound) {
            return true;
        }
        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        try {
            context.startActivity(intent);
            marketFound = true;
        } catch (ActivityNotFoundException ex) {
        }

        return marketFound;
    }

}
