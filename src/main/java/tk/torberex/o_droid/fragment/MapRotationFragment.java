/*
 * A dialog shows the image given by the "uri" argument, lets the user turn it in 90-degree steps
 * and rename it, and on OK hands it to MapListActivity. The rotation is kept only as the
 * ImageView's rotation property and is read back on OK. A zero rotation copies the image as it is.
 * Any other rotation asks for a rotated copy. The original file extension is kept on the new name.
 */
package tk.torberex.o_droid.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import tk.torberex.o_droid.R;
import tk.torberex.o_droid.activity.MapListActivity;

public class MapRotationFragment extends DialogFragment {

    /**
     * The view's size before the first turn. A value of 0 means it has not been captured yet, so
     * rotate fills it on first use.
     */
    private int initialWidth;
    private int initialHeight;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map_rotation, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ImageView image = view.findViewById(R.id.mapImageView);
        // The caller must supply the "uri" argument, which is used both for display and for the
        // copy.
        final Uri uri = getArguments().getParcelable("uri");
        image.setImageURI(uri);

        view.findViewById(R.id.rotateLeftButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotate(true);
            }
        });
        view.findViewById(R.id.rotateRightButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotate(false);
            }
        });

        final EditText mapNameEditText = view.findViewById(R.id.mapNameEditText);

        final String initialFileName = MapListActivity.getFileName(uri, getContext().getContentResolver());
        mapNameEditText.setText(initialFileName);
        // Places the cursor at the end of the prefilled name.
        mapNameEditText.setSelection(mapNameEditText.getText().length());

        view.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float rotation = image.getRotation();
                // The float remainder keeps the sign. For example, one left turn stays -90, 450
                // becomes 90, and four left turns give -0.0, which equals 0, so the plain copy is
                // chosen.
                rotation = rotation % 360;

                if (getActivity() != null) {
                    // The extension includes the dot. For example, "map.jpg" renamed to "forest"
                    // becomes "forest.jpg". With no dot the extension is "", and every name ends
                    // with "", so the name is kept as typed.
                    int dotIndex = initialFileName.lastIndexOf(".");
                    String extension = dotIndex != -1 ? initialFileName.substring(dotIndex) : "";
                    String newName = mapNameEditText.getText().toString();
                    if (!newName.endsWith(extension))
                        newName += extension;

                    if (rotation == 0)
                        ((MapListActivity)getActivity()).copyMapPhoto(uri, newName);
                    else
                        ((MapListActivity)getActivity()).copyRotatedMapPhoto(uri, rotation, newName);
                }
                // The dialog closes even when no activity is attached and nothing was copied.
                dismiss();
            }
        });

        view.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void rotate(boolean toLeft) {
        ImageView image = getView().findViewById(R.id.mapImageView);
        if (initialWidth == 0)
            initialWidth = image.getWidth();
        if (initialHeight == 0)
            initialHeight = image.getHeight();

        // Set only for images taller than wide. For example, 600x900 gives 1.5. Square or wide
        // images get 0 and are never resized.
        float ratio = initialHeight > initialWidth ? (float)initialHeight / initialWidth : 0;

        image.setRotation(toLeft ? image.getRotation() - 90 : image.getRotation() + 90);
        // a portrait image is shrunk while turned sideways so that it still fits
        if (ratio != 0) {
            // The cast then remainder gives a non-zero value for sideways angles such as -90 or
            // 270, and 0 for 0, 180 or -180.
            int rotation = (int) image.getRotation() % 180;
            ViewGroup.LayoutParams params = image.getLayoutParams();
            if (rotation != 0) {
                // Sideways, 600x900 becomes 400x600 before turning, so it shows 600 wide and 400
                // tall.
                params.width = (int)(initialWidth / ratio);
                params.height = (int)(initialHeight / ratio);
            } else {
                params.width = initialWidth;
                params.height = initialHeight;
            }
            image.setLayoutParams(params);
        }
    }
}
