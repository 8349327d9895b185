/*
 * Shows a camera preview in a SurfaceView and, on a tap, takes one JPEG still and saves it in the
 * folder of the activity's map file. onViewCreated checks the permission and opens a camera
 * through toggleCamera. The device callback resizes the surface and starts a preview-only session.
 * A tap builds a one-image ImageReader and replaces the session with one that outputs to both the
 * preview and the reader, then sends a single still-capture request. The image listener and the
 * capture callback share imageBytes and captureCompleted, and whichever runs second calls
 * saveImage. saveImage starts a background write, closes the camera and asks the activity to hide
 * the camera.
 */
package tk.torberex.o_droid.fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tk.torberex.o_droid.R;
import tk.torberex.o_droid.activity.CompetitionActivity;
import tk.torberex.o_droid.util.Util;

public class Camera2Fragment extends Fragment {

    /**
     * The tapped view. Its click listener alternates between taking a shot and reopening the
     * camera, as makeSnapshot swaps it.
     */
    private View shotImage;
    private SurfaceView surfaceView;
    /**
     * Null until onOpened stores the opened device. makeSnapshot does nothing without it, and
     * getPhotoSize reads its id.
     */
    private CameraDevice cameraDevice = null;
    /**
     * Set in makeSnapshot before the snapshot session is created, because that session's
     * onConfigured targets it.
     */
    private Surface imageReaderSurface;
    /**
     * Reset to null for each shot and filled by the image listener. A non-null value tells the
     * capture callback that the image has already arrived.
     */
    private byte[] imageBytes;
    /** Set when the capture has completed; its image may arrive before or after. */
    private boolean captureCompleted;
    /**
     * One reader per shot. The previous one is closed when a new shot starts and when the fragment
     * is destroyed.
     */
    private ImageReader photoReader;

    /**
     * Upper bound on each side of the JPEG size chosen in getPhotoSize.
     */
    private static final int MAX_IMAGE_DIMENSION = 1024;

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
                makeSnapshot();
            }
        });

        // When the check passes, the camera opens now. Otherwise onRequestPermissionsResult opens
        // it only if the permission is granted.
        if (Util.checkAndRequestCameraPermission(getActivity(), this, 1))
            toggleCamera(true);

        super.onViewCreated(view, savedInstanceState);
    }

    /** The camera and the photo reader are released when the screen goes, shot or not. */
    @Override
    public void onDestroy() {
        toggleCamera(false);
        if (photoReader != null) photoReader.close();
        super.onDestroy();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the first grant result is read, and the request code is ignored. A denial or an
        // empty result array hides the camera through the activity.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            toggleCamera(true);
        else
            ((CompetitionActivity)getActivity()).hideCamera();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void toggleCamera(boolean isOpenCamera) {
        // Nothing happens on a device without a camera feature or below Lollipop. On close, the
        // device is closed only if one was opened.
        PackageManager manager = getContext().getPackageManager();
        if (manager.hasSystemFeature(PackageManager.FEATURE_CAMERA) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            CameraManager cameraManager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
            if (isOpenCamera) try {
                String[] deviceIds = cameraManager.getCameraIdList();
                // With several cameras, the first back-facing one is passed to openCamera. With
                // exactly one, it is opened whichever way it faces.
                if (deviceIds.length > 1) {
                    for (String id : deviceIds) {
                        if (cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                            openCamera(id, cameraManager);
                            break;
                        }
                    }
                } else {
                    // With exactly one camera, it is opened whichever way it faces. With several
                    // and none facing back, no camera is opened.
                    openCamera(deviceIds[0], cameraManager);
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            } else if (cameraDevice != null) {
                cameraDevice.close();
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void openCamera(String id, CameraManager cameraManager) throws CameraAccessException {
        try {
            // With a null handler, the state callbacks run on the looper of the calling thread. A
            // SecurityException is swallowed, so without permission no callback fires and the
            // preview stays empty.
            cameraManager.openCamera(id, getCameraCallback(), null);
        } catch (SecurityException ignored){
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    CameraDevice.StateCallback getCameraCallback() {
        return new CameraDevice.StateCallback() {

            @Override
            public void onOpened(@NonNull final CameraDevice camera) {
                // Stored before adjustSurface runs, because adjustSurface reaches getPhotoSize,
                // which reads this device's id.
                cameraDevice = camera;
                adjustSurface();

                // The preview session has only the viewer surface. makeSnapshot later adds the
                // JPEG reader's surface when it builds its own session.
                final List<Surface> outputSurfaces = new ArrayList<>();
                Surface surfaceForViewer = surfaceView.getHolder().getSurface();
                outputSurfaces.add(surfaceForViewer);

                // The SurfaceView's surface is not valid until its holder has been created, and a
                // session cannot be built on it before then.
                if (surfaceForViewer.isValid()) {
                    try {
                        camera.createCaptureSession(outputSurfaces, getCameraSessionCallback(camera), null);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                } else {
                    // the preview surface is not ready yet, retry a bit later
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Waits in steps of 300 ms until the surface is valid, while the
                            // fragment is still shown.
                            if (!surfaceForViewer.isValid()) {
                                if (isAdded()) new Handler().postDelayed(this, 300);
                                return;
                            }
                            try {
                                camera.createCaptureSession(outputSurfaces, getCameraSessionCallback(camera), null);
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            }
                        }
                    }, 300);
                }
            }

            @Override
            public void onDisconnected(@NonNull CameraDevice camera) {

            }

            @Override
            public void onError(@NonNull CameraDevice camera, int error) {

            }
        };
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    CameraCaptureSession.StateCallback getCameraSessionCallback(final CameraDevice camera) {
        return new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(@NonNull CameraCaptureSession session) {
                try {
                    // The repeating preview request keeps frames flowing to the SurfaceView until
                    // another session replaces this one or the device closes.
                    CaptureRequest.Builder previewBuilder =
                            camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    previewBuilder.addTarget(surfaceView.getHolder().getSurface());

                    session.setRepeatingRequest(previewBuilder.build(), null, null);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onConfigureFailed(@NonNull CameraCaptureSession session) {

            }
        };
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    void makeSnapshot() {
       // The capture runs only on M and above with an opened device. In every case the button
       // listener is still swapped below.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && cameraDevice != null) {
           try {
               CameraManager manager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
               CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(cameraDevice.getId());
               // The device orientation is fixed at 0, so the result is the sensor orientation.
               // For example, a sensor at 90 gives a JPEG orientation of 90.
               int jpegOrientation = getJpegOrientation(cameraCharacteristics, 0);

               int[] size = getPhotoSize();
               final Size chosenSize = new Size(size[0], size[1]);

               // The old reader is closed and both flags are reset, so the save waits for this
               // shot's image and this shot's completion. The reader holds at most one image.
               if (photoReader != null) photoReader.close();
               imageBytes = null;
               captureCompleted = false;
               photoReader = ImageReader.newInstance(chosenSize.getWidth(), chosenSize.getHeight(), ImageFormat.JPEG, 1);

               photoReader.setOnImageAvailableListener(getImageListener(), null);

               List<Surface> surfaces = new ArrayList<>();
               Surface previewSurface = surfaceView.getHolder().getSurface();
               surfaces.add(previewSurface);

               imageReaderSurface = photoReader.getSurface();
               surfaces.add(imageReaderSurface);

               // Creating a session replaces the running preview session. The preview surface
               // stays in the output list even though the still request targets only the reader.
               cameraDevice.createCaptureSession(surfaces, getCameraSessionSnapCallback(cameraDevice, jpegOrientation), null);
           } catch (CameraAccessException e) {
               e.printStackTrace();
           }
       }

       // After a shot, the next tap closes and reopens the camera, which rebuilds the preview
       // session. It then sets the listener back to makeSnapshot.
       shotImage.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                             toggleCamera(false);
                                             toggleCamera(true);

                                             shotImage.setOnClickListener(new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View v) {
                                                     makeSnapshot();
                                             }
                                         });
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private int[] getPhotoSize() {
        // Only reachable below Lollipop, where the camera2 service does not exist.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            throw new IllegalStateException();
        CameraManager cameraManager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
        try {
            // This picks the JPEG size to capture. A size replaces the current pick only if it is
            // strictly larger in both width and height and fits within 1024 on both sides.
            // Example: 640x480, 1024x768, 1280x720 gives 1024x768; 1280x720 is rejected for width.
            // sizes[0] is the starting pick and is kept unless beaten, or unless it is too large
            // and a size fits: cameras list their largest size first.
            Size[] sizes = cameraManager.getCameraCharacteristics(cameraDevice.getId())
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.JPEG);
            Size biggestAvailableSize = sizes[0];

            for (Size size: sizes)
                if ((size.getWidth() > biggestAvailableSize.getWidth() && size.getHeight() > biggestAvailableSize.getHeight()
                        || biggestAvailableSize.getWidth() > MAX_IMAGE_DIMENSION || biggestAvailableSize.getHeight() > MAX_IMAGE_DIMENSION)
                        && size.getWidth() <= MAX_IMAGE_DIMENSION && size.getHeight() <= MAX_IMAGE_DIMENSION)
                    biggestAvailableSize = size;

            return new int[]{biggestAvailableSize.getWidth(), biggestAvailableSize.getHeight()};
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        // Reached only when reading the camera's characteristics fails.
        return null;
    }

    /**
     * The surface keeps its current height, and its width becomes that height times the photo's
     * height over its width. For example, a view 1600 high with a 1024x768 photo gives 1200x1600.
     */
    private int[] getPreviewDimens() {
        int[] photoSize = getPhotoSize();

        Point screenSize = new Point();

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenSize.x = metrics.widthPixels;
        screenSize.y = metrics.heightPixels;

        // Before layout the height is 0, which makes both returned dimensions 0.
        int viewHeight = surfaceView.getHeight();
        float widthMultiplier = (float) photoSize[1] / photoSize[0];
        System.out.println("camera pic size " + photoSize[0] + "*" + photoSize[1]);
        return new int[]{(int)(viewHeight * widthMultiplier), viewHeight};
    }

    /**
     * Called from onOpened before the preview session is created, so the surface size is set
     * before frames arrive.
     */
    private void adjustSurface() {

        int[] previewDimens = getPreviewDimens();

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();

        params.width = previewDimens[0];
        params.height = previewDimens[1];

        System.out.println("surfaceView size " + previewDimens[0] + "*" + previewDimens[1]);

        surfaceView.setLayoutParams(params);
    }

    private void saveImage(byte[] bytes){
        String folderPath = ((CompetitionActivity) getActivity()).mapPath;
        // Keeps the directory part of mapPath. For example, "/x/maps/a.jpg" becomes "/x/maps".
        folderPath = folderPath.substring(0, folderPath.lastIndexOf("/"));

        SavePhotoTask photoTask = new SavePhotoTask(folderPath, new WeakReference<>((CompetitionActivity)getActivity()));
        photoTask.execute(bytes);

        // The camera is closed before the activity hides the camera view, and the file write
        // continues in the background task.
        toggleCamera(false);
        ((CompetitionActivity) getActivity()).hideCamera();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    ImageReader.OnImageAvailableListener getImageListener() {
        return new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                // A JPEG image has a single plane, and its buffer holds the whole compressed file,
                // which is copied out before the image is closed.
                Image image = reader.acquireLatestImage();
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte [] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                // The bytes are kept in a field because the capture callback starts the save, or
                // this listener when the capture completed first.
                imageBytes = bytes;
                image.close();
                if (captureCompleted) saveImage(imageBytes);
            }
        };
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    CameraCaptureSession.StateCallback getCameraSessionSnapCallback(final CameraDevice camera, final int jpegOrientation) {
        return new CameraCaptureSession.StateCallback() {

            @Override
            public void onConfigured(@NonNull CameraCaptureSession session) {
                try {
                    // The still-capture request targets only the reader surface. JPEG_ORIENTATION
                    // carries the angle that makeSnapshot computed for the picture.
                    CaptureRequest.Builder captureBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                    captureBuilder.addTarget(imageReaderSurface);
                    captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation);
                    session.capture(captureBuilder.build(), getCaptureCallback(), null);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onConfigureFailed(@NonNull CameraCaptureSession session) {

            }
        };
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    CameraCaptureSession.CaptureCallback getCaptureCallback() {
        return new CameraCaptureSession.CaptureCallback() {

            @Override
            public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                captureCompleted = true;
                if (imageBytes != null) saveImage(imageBytes);
            }
        };
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private int getJpegOrientation(CameraCharacteristics c, int deviceOrientation) {
        if (deviceOrientation == android.view.OrientationEventListener.ORIENTATION_UNKNOWN) return 0;
        int sensorOrientation = c.get(CameraCharacteristics.SENSOR_ORIENTATION);

        // Round device orientation to a multiple of 90
        deviceOrientation = (deviceOrientation + 45) / 90 * 90;

        // Reverse device orientation for front-facing cameras
        boolean facingFront = c.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
        if (facingFront) deviceOrientation = -deviceOrientation;

        // Calculate desired JPEG orientation relative to camera orientation to make
        // the image upright relative to the device orientation
        return (sensorOrientation + deviceOrientation + 360) % 360;
    }

    /**
     * Writes the JPEG bytes on a background thread and reports to the activity on the main thread.
     * It holds the activity only weakly, so a pending write does not keep a finished activity
     * alive.
     */
    private static class SavePhotoTask extends AsyncTask<byte[], String, String> {

        private String mStoragePath;
        private WeakReference<CompetitionActivity> mActivityWeakReference;

        SavePhotoTask(String path, WeakReference<CompetitionActivity> weakReference) {
            mStoragePath = path;
            mActivityWeakReference = weakReference;
        }

        @Override
        protected String doInBackground(byte[]... params) {
            // The name has second resolution, so shots of the same minute keep their own files.
            // A file of the same name is deleted first.
            File originalFile = new File(mStoragePath, "Photo_" + new SimpleDateFormat("dd.MM.yyy HH:mm:ss", Locale.CANADA).format(new Date()) + ".jpg");
            if (originalFile.exists()) {
                originalFile.delete();
            }
            // After an IOException no path is returned, and the stream is closed either way.
            try (FileOutputStream fos = new FileOutputStream(originalFile.getPath())) {

                fos.write(params[0]);
            } catch (java.io.IOException e) {
                e.printStackTrace();
                return null;
            }
            return originalFile.getAbsolutePath();
        }

        @Override
        protected void onPostExecute(String result) {
            CompetitionActivity activity = mActivityWeakReference.get();
            // On success, the activity is given the folder path, not the file path. Without an
            // activity, nothing is shown.
            if (activity != null && result != null)
                activity.confirmPhotoSaved(mStoragePath);
            else if (activity != null)
                Toast.makeText(activity, R.string.file_error, Toast.LENGTH_SHORT).show();
        }
    }
}
