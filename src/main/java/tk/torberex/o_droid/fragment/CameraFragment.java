/*
 * Takes a photo with the older android.hardware.Camera API. On view creation it opens the default
 * camera, sets its display rotation, and starts the preview once the SurfaceView's surface exists.
 * A tap requests a JPEG. saveImage then starts a background write into the folder of the
 * activity's map file, hides the camera and releases the camera. The background task reports the
 * result to the activity and, on success, also sends a new-photo broadcast with the file's full
 * path. onDestroy releases the camera if one was opened.
 */
package tk.torberex.o_droid.fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tk.torberex.o_droid.R;
import tk.torberex.o_droid.activity.CompetitionActivity;

@SuppressWarnings("deprecation")
public class CameraFragment extends Fragment {

    private View shotImage;
    private SurfaceView surfaceView;
    /**
     * Null until openCamera finds a camera feature. Later steps use it without checking.
     */
    private Camera oldCamera = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
         return inflater.inflate(R.layout.fragment_camera, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        surfaceView = view.findViewById(R.id.survaceView);
        shotImage = view.findViewById(R.id.shotImage);
        shotImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the JPEG callback is given; the shutter and raw callbacks are null.
                // oldCamera is set only when the device reports a camera feature; without it a
                // tap does nothing.
                if (oldCamera == null) return;
                oldCamera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        saveImage(data);
                    }
                });
            }
        });
        openCamera();

        super.onViewCreated(view, savedInstanceState);
    }

    private void openCamera() {
        PackageManager manager = getContext().getPackageManager();
        if (manager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

            // Camera.open() with no argument opens the first back-facing camera.
            oldCamera = Camera.open();
            setCameraDisplayOrientation();

            // setPreviewDisplay needs a created surface, so the preview starts from surfaceCreated
            // and not right after opening.
            surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder surfaceHolder) {
                    try {
                        oldCamera.setPreviewDisplay(surfaceHolder);
                        oldCamera.startPreview();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

                }
            });
        }
    }

    void setCameraDisplayOrientation() {
        // Converts the display rotation constant to degrees, as 0, 90, 180 or 270.
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        Camera.CameraInfo info =
                new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                // For example, a sensor at 90 on a display rotated 90 gives (90-90+360)%360 = 0,
                // and on an unrotated display it gives 90.
                degrees = (info.orientation - degrees + 360) % 360;
                // Camera.open() opened the first back-facing camera, so its angle is the one.
                break;
            }
        }

        try {
            // A failure here is shown to the user as a toast with the exception's message and does
            // not stop the preview setup.
            oldCamera.setDisplayOrientation(degrees);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private int[] getPreviewDimens() {
        // The photo ratio is fixed at 1:1, so widthMultiplier is always 1.
        int[] photoSize = new int[]{1, 1};

        Point screenSize = new Point();

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenSize.x = metrics.widthPixels;
        screenSize.y = metrics.heightPixels;

        float widthMultiplier = (float) photoSize[0] / photoSize[1];
        float heightMultiplier = (float) screenSize.x / screenSize.y;
        // The height works out to about the screen width, which gives a square. For example, on a
        // 1080x1920 screen, 1920*1*1080/1920 = 1080.
        return new int[]{screenSize.x, Math.round(screenSize.y * widthMultiplier * heightMultiplier)};
    }

    private void adjustSurface() {

        int[] previewDimens = getPreviewDimens();

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();

        // Only the height is changed, and the width stays as the layout sets it.
        params.height = previewDimens[1];

        surfaceView.setLayoutParams(params);
    }


    /**
     * Saves into the directory part of mapPath. The camera is released after the activity hides
     * the camera view, while the write runs in the background.
     */
    private void saveImage(byte[] bytes){
        String folderPath = ((CompetitionActivity) getActivity()).mapPath;
        folderPath = folderPath.substring(0, folderPath.lastIndexOf("/"));

        SavePhotoTask photoTask = new SavePhotoTask(folderPath, new WeakReference<>((CompetitionActivity)getActivity()));
        photoTask.execute(bytes);
        ((CompetitionActivity) getActivity()).hideCamera();
        oldCamera.release();
    }

    public void releaseCamera() {
        // Assumes a camera was opened. onDestroy checks for null before calling it.
        oldCamera.release();
    }

    /** The camera is released when the screen goes, shot or not. */
    @Override
    public void onDestroy() {
        if (oldCamera != null) releaseCamera();
        super.onDestroy();
    }

    private static class SavePhotoTask extends AsyncTask<byte[], String, String> {

        private String mStoragePath;
        private WeakReference<CompetitionActivity> mActivityWeakReference;

        SavePhotoTask(String path, WeakReference<CompetitionActivity> weakReference) {
            mStoragePath = path;
            mActivityWeakReference = weakReference;
        }

        @Override
        protected String doInBackground(byte[]... params) {
            // This name has no ".jpg" extension. The full path is what gets broadcast after
            // saving. It has second resolution, so shots of the same minute keep their own files.
            File originalFile = new File(mStoragePath, "Photo_" + new SimpleDateFormat("dd.MM.yyy HH:mm:ss", Locale.CANADA).format(new Date()));
            if (originalFile.exists()) {
                originalFile.delete();
            }
            // After an IOException no path is returned, and the stream is closed either way.
            try (FileOutputStream fos = new FileOutputStream(originalFile.getPath())) {

                fos.write(params[0]);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return originalFile.getAbsolutePath();
        }

        @Override
        protected void onPostExecute(String result) {
            CompetitionActivity activity = mActivityWeakReference.get();
            // A null result means the write failed. On success, the activity gets the folder path
            // for confirmation and the full file path for the broadcast.
            if (activity != null && result == null) {
                Toast.makeText(activity, R.string.file_error, Toast.LENGTH_SHORT).show();
            } else if (activity != null) {
                activity.confirmPhotoSaved(mStoragePath);
                activity.sendNewPhotoBroadcast(result);
            }
        }
    }
}
