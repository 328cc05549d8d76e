/*
 * Stand-in for the picturelib image picker, done with the platform's own apps. CAMERA:
 * ACTION_IMAGE_CAPTURE into a cache file named *.temp (file:// uri in EXTRA_OUTPUT); no camera
 * activity -> onError(CameraOpenException); RESULT_OK -> onSuccess([that path]). GALLERY:
 * ACTION_GET_CONTENT image/* (EXTRA_ALLOW_MULTIPLE when more than one may be picked); each
 * returned uri, up to the maximum, is copied through the ContentResolver into a cache file that
 * keeps its extension -> onSuccess(paths). A cancelled pick calls nothing. The caller passes its
 * onActivityResult to onProcessResult. There is no crop step and no picker screen of its own, so
 * setClip and setOrientation are only kept.
 */
package net.soulwolf.image.picturelib;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import net.soulwolf.image.picturelib.exception.CameraOpenException;
import net.soulwolf.image.picturelib.listener.OnPicturePickListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PictureProcess {
    public static final int REQUEST_CODE = 0x1F01;

    private final Activity activity;
    private final Fragment fragment;
    private PictureFrom pictureFrom = PictureFrom.GALLERY;
    private boolean clip;
    private int maxPictureCount = 1;
    private int orientation;
    private OnPicturePickListener listener;
    private PictureFrom pending;
    private String cameraPath;

    public PictureProcess(Activity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    public PictureProcess(Fragment fragment) {
        this.activity = null;
        this.fragment = fragment;
    }

    public void setPictureFrom(PictureFrom pictureFrom) {
        this.pictureFrom = pictureFrom;
    }

    public void setClip(boolean clip) {
        this.clip = clip;
    }

    public void setMaxPictureCount(int maxPictureCount) {
        this.maxPictureCount = maxPictureCount;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void execute(OnPicturePickListener listener) {
        this.listener = listener;
        Context context = activity != null ? activity : fragment.getActivity();
        Intent intent;
        if (pictureFrom == PictureFrom.CAMERA) {
            File file = new File(cacheDir(context), "camera_" + System.currentTimeMillis() + ".temp");
            cameraPath = file.getAbsolutePath();
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            if (maxPictureCount > 1)
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            listener.onError(pictureFrom == PictureFrom.CAMERA ? new CameraOpenException()
                    : new ActivityNotFoundException("no gallery activity"));
            return;
        }
        pending = pictureFrom;
        if (activity != null)
            activity.startActivityForResult(intent, REQUEST_CODE);
        else
            fragment.startActivityForResult(intent, REQUEST_CODE);
    }

    public void onProcessResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || pending == null)
            return;
        PictureFrom from = pending;
        pending = null;
        if (resultCode != Activity.RESULT_OK)
            return;
        List<String> paths = new ArrayList<String>();
        if (from == PictureFrom.CAMERA) {
            paths.add(cameraPath);
            listener.onSuccess(paths);
            return;
        }
        if (data == null)
            return;
        List<Uri> uris = new ArrayList<Uri>();
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount() && uris.size() < maxPictureCount; i++)
                uris.add(clipData.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        if (uris.isEmpty())
            return;
        Context context = activity != null ? activity : fragment.getActivity();
        try {
            for (int i = 0; i < uris.size(); i++)
                paths.add(copyToCache(context, uris.get(i), i));
        } catch (Exception e) {
            listener.onError(e);
            return;
        }
        listener.onSuccess(paths);
    }

    private static File cacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }

    private static String copyToCache(Context context, Uri uri, int index) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        File file = new File(cacheDir(context),
                "picture_" + System.currentTimeMillis() + "_" + index + extension(resolver, uri));
        InputStream in = resolver.openInputStream(uri);
        if (in == null)
            throw new IOException("cannot open " + uri);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        } finally {
            in.close();
            if (out != null)
                out.close();
        }
        return file.getAbsolutePath();
    }

    /** ".ext" from the uri's last path segment, else its display name, else its mime type; or "". */
    private static String extension(ContentResolver resolver, Uri uri) {
        String name = uri.getLastPathSegment();
        if ((name == null || name.indexOf('.') < 0) && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst())
                        name = cursor.getString(0);
                } finally {
                    cursor.close();
                }
            }
        }
        if (name != null && name.indexOf('.') >= 0)
            return name.substring(name.lastIndexOf('.'));
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
        return ext != null ? "." + ext : "";
    }
}
