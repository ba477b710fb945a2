package net.torvibex.android.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * PhotoUtils
 *
 * It contains functions for working with photos.
 *
 */

public class PhotoUtils
{

    /**
     * Returns the path to the file.
     *
     * @param uri Uri.
     * @param context Context.
     *
     * @return File path.
     */
    public static String getUriPath(Uri uri, Context context)
    {

        // Returns the MediaStore DATA path, or null when the query finds no row or no such column.
        String path = null;
        String[] data = { MediaStore.Images.Media.DATA };

        ContentResolver resolver = context.getContentResolver();

        if(resolver != null)
        {

            Cursor cursor = resolver.query(uri, data, null, null, null);

            if(cursor != null)
            {

                if(cursor.moveToFirst())
                {

                    // A provider without the column gives no path.
                    int index = cursor.getColumnIndex(data[0]);
                    path = index >= 0 ? cursor.getString(index) : null;

                }

                cursor.close();

            }

            else
            {
                // Used only when the resolver returns no cursor. For a file Uri this is the
                // filesystem path.
                path = uri.getPath();
            }

        }

        return path;

    }

    /**
     * FEATURE_CAMERA means a back-facing camera, so a device with only a front camera returns
     * false.
     */
    public static boolean isCameraAvailable(PackageManager manager)
    {
        return (manager != null) && (manager.hasSystemFeature(PackageManager.FEATURE_CAMERA));
    }

    /**
     * Creates temporary photo file.
     * @param context Context.
     * @return Photo file.
     */
    public static File createTemporaryPhoto(Context context)
    {

        File file = null;

        if(context != null)
        {

            // getExternalFilesDir can return null when external storage is unavailable.
            // createTempFile then uses the default temporary directory.
            File dir = context.getExternalFilesDir("photos");

            try
            {
                // The name is "temp", a generated number, then ".jpg", unique within the
                // directory.
                file = File.createTempFile("temp", ".jpg", dir);
            }

            catch(Exception ex)
            {
                ex.printStackTrace();
            }

        }

        return file;

    }

    /**
     * Creates new photo path.
     * @param context Context.
     * @return Photo path.
     */
    public static String createPhotoPath(Context context)
    {

        if(context != null)
        {

            // The name has one-second resolution, so two calls in the same second return the same
            // path.
            String date = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            return context.getExternalFilesDir("photos") + "/" + date + ".jpg";

        }

        return null;

    }

    /**
     * Copies photo from gallery.
     * @param source Source path.
     * @param target Target path.
     * @param context Context.
     * @return Result.
     */
    public static boolean copyPhotoFromGallery(Uri source, String target, Context context)
    {

        if(source != null && target != null && context != null)
        {

            try
            {

                InputStream input = context.getContentResolver().openInputStream(source);
                FileOutputStream output = new FileOutputStream(target);

                if(input != null)
                {

                    byte[] buffer = new byte[1024];
                    int length;

                    // Copies in 1 KB chunks until read returns -1 at end of stream.
                    while((length = input.read(buffer)) > 0)
                    {
                        output.write(buffer, 0, length);
                    }

                    output.close();
                    input.close();

                    return true;

                }

            }

            catch(Exception ex)
            {
                ex.printStackTrace();
            }

        }

        return false;

    }

    /**
     * Resizes photo.
     * @param source Photo source path.
     * @param destination Photo destination path.
     * @param context Context.
     * @return Result.
     */
    public static boolean processPhoto(String source, String destination, Context context)
    {

        if(source != null && destination != null && context != null)
        {

            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass reads only the dimensions and allocates no pixels.
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(source, options);

            int width = options.outWidth;
            int height = options.outHeight;

            int newWidth = options.outWidth;
            int newHeight = options.outHeight;

            // The longest side is capped at 720 and the aspect ratio kept: 1920x1080 gives
            // 720x405, since 1080*720/1920 = 405.
            if (width > 720 || height > 720)
            {

                if (width > height)
                {

                    newHeight = Math.max(1, height * 720 / width);
                    newWidth = 720;

                }

                else
                {

                    newWidth = Math.max(1, width * 720 / height);
                    newHeight = 720;

                }

            }

            // Integer division: 1920/720 = 2 and 1080/405 = 2, so the sample size is 2 and the
            // image decodes at 960x540, not 720x405. Images of 720 or less get 1. BitmapFactory
            // rounds sample sizes down to a power of two.
            int scale = Math.min(width / newWidth, height / newHeight);

            options.inJustDecodeBounds = false;
            options.inSampleSize = scale;

            Bitmap bitmap = BitmapFactory.decodeFile(source, options);

            if(bitmap != null)
            {

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The output is always JPEG at quality 100, whatever the source format. The
                // encoded image is fully buffered before writing.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                try
                {

                    File file = new File(destination);

                    FileOutputStream stream = new FileOutputStream(file);
                    stream.write(baos.toByteArray());

                    stream.close();
                    bitmap.recycle();

                    return true;

                }

                catch (IOException ex)
                {
                    ex.printStackTrace();
                }

            }

        }

        return false;

    }

    /**
     * Removes photo.
     * @param path Path.
     * @param context Context.
     * @return Result.
     */
    public static boolean removePhoto(String path, Context context)
    {

        if(path != null && context != null)
        {

            File file = new File(path);
            // delete returns false when the file does not exist. The context is only null-checked,
            // never used.
            return file.delete();

        }

        return false;

    }

    /**
     * Returns file mime type.
     * @param file File path.
     * @return Mime type.
     */
    private String getMimeType(String file)
    {

        String ext = MimeTypeMap.getFileExtensionFromUrl(file);

        return ext != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) : null;

    }

}
