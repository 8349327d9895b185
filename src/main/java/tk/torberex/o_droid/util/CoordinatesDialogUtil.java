/*
 * Runs a coordinate entry dialog that holds each of latitude and longitude in two forms: one
 * decimal field, and degree, minute and second fields. initClickListeners wires three buttons: one
 * swaps latitude and longitude, one toggles which form is visible, and one pastes from the
 * clipboard. The activated state of metricSystemButton is the shared state. Every sync between the
 * forms reads it to pick the form to copy from. getEnteredCoordinates syncs the forms and then
 * returns the decimal strings, so callers get the decimal form whichever form was edited.
 */
package tk.torberex.o_droid.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import tk.torberex.o_droid.R;

@SuppressWarnings("ResourceType")
public class CoordinatesDialogUtil {

    /**
     * Looks the buttons up in the dialog's window, so the dialog's content must already be in
     * place when this runs; otherwise findViewById returns null and setting the listener throws.
     */
    public void initClickListeners(final AlertDialog dialog) {

        dialog.getWindow().findViewById(R.id.rotateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Every field pair is swapped, not just the visible ones, so both forms stay
                // consistent with each other after a rotate.
                swapTexts(dialog, R.id.latitudeET, R.id.longitudeET);
                swapTexts(dialog, R.id.latGradEditText, R.id.lonGradEditText);
                swapTexts(dialog, R.id.latMinEditText, R.id.lonMinEditText);
                swapTexts(dialog, R.id.latSecEditText, R.id.lonSecEditText);
            }
        });

        dialog.getWindow().findViewById(R.id.metricSystemButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The flag still holds the state from before this click. Activated means the
                // degree form was showing, so this branch switches to the decimal fields.
                if(v.isActivated()){

                    dialog.getWindow().findViewById(R.id.latitudeET).setVisibility(View.VISIBLE);
                    dialog.getWindow().findViewById(R.id.longitudeET).setVisibility(View.VISIBLE);

                    dialog.getWindow().findViewById(R.id.notMetricLatLayout).setVisibility(View.GONE);
                    dialog.getWindow().findViewById(R.id.notMetricLonLayout).setVisibility(View.GONE);
                } else{

                    dialog.getWindow().findViewById(R.id.latitudeET).setVisibility(View.GONE);
                    dialog.getWindow().findViewById(R.id.longitudeET).setVisibility(View.GONE);

                    dialog.getWindow().findViewById(R.id.notMetricLatLayout).setVisibility(View.VISIBLE);
                    dialog.getWindow().findViewById(R.id.notMetricLonLayout).setVisibility(View.VISIBLE);
                }

                // After switching, this syncs the two forms so the newly shown fields carry what
                // was typed in the hidden ones. Text that is no number is not carried.
                try {
                    ensureCoordinatesSystemsConsistency(dialog);
                } catch (NumberFormatException ignored) {}

                // The toggle comes after the sync because the sync reads this flag to choose its
                // source form; toggling first would copy from the form that is only now appearing.
                v.setActivated(!v.isActivated());
            }
        });

        dialog.getWindow().findViewById(R.id.pasteFromBuffer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                pasteFromBuffer(dialog);
            }
        });
    }

    /**
     * Exchanges the contents of the two fields. It has no parsing, so any text, including empty or
     * non-numeric text, is swapped as is.
     */
    private void swapTexts(AlertDialog dialog, int id1, int id2){

        EditText editText1 = dialog.getWindow().findViewById(id1);
        EditText editText2 = dialog.getWindow().findViewById(id2);

        Editable tmp = editText1.getText();
        editText1.setText(editText2.getText());
        editText2.setText(tmp);
    }

    private void ensureCoordinatesSystemsConsistency(AlertDialog dialog){

        EditText latEditText = dialog.getWindow().findViewById(R.id.latitudeET);
        EditText latGradEditText = dialog.getWindow().findViewById(R.id.latGradEditText);
        EditText latMinEditText = dialog.getWindow().findViewById(R.id.latMinEditText);
        EditText latSecEditText = dialog.getWindow().findViewById(R.id.latSecEditText);

        EditText lonEditText = dialog.getWindow().findViewById(R.id.longitudeET);
        EditText lonGradEditText = dialog.getWindow().findViewById(R.id.lonGradEditText);
        EditText lonMinEditText = dialog.getWindow().findViewById(R.id.lonMinEditText);
        EditText lonSecEditText = dialog.getWindow().findViewById(R.id.lonSecEditText);

        // The activated button means the degree form is shown, or is the one being left.
        boolean fromDegrees = dialog.getWindow().findViewById(R.id.metricSystemButton).isActivated();

        ensureCoordinatesSystemsConsistency(latEditText, latGradEditText, latMinEditText, latSecEditText, fromDegrees);

        ensureCoordinatesSystemsConsistency(lonEditText, lonGradEditText, lonMinEditText, lonSecEditText, fromDegrees);
    }

    /**
     * Returns {latitude, longitude} as decimal text, or null when the sync hits text that does not
     * parse. For example, a degree field holding 55 with an empty minute field throws inside
     * Integer.valueOf and gives null. With both forms empty, nothing throws and two empty strings
     * come back, so callers must still check the values.
     */
    public String[] getEnteredCoordinates(AlertDialog dialog){

        try{
            ensureCoordinatesSystemsConsistency(dialog);

            EditText latEditText = dialog.getWindow().findViewById(R.id.latitudeET);
            EditText lonEditText = dialog.getWindow().findViewById(R.id.longitudeET);

            return new String[]{latEditText.getText().toString(),
                    lonEditText.getText().toString()};
        } catch (NumberFormatException e){

            return null;
        }
    }

    /**
     * A non-empty decimal field wins unless the values come from the degree form. The degree
     * fields are read when they do or when the decimal field is empty, and when both are empty
     * nothing changes. Example: 55.7558 gives 55, 45, 20; converting back gives 55
     * + 45/60 + 20/3600 = 55.75556, because seconds are truncated.
     */
    private void ensureCoordinatesSystemsConsistency(EditText mainEditText, EditText gradEditText, EditText minEditText
            , EditText secEditText, boolean fromDegrees){

        if (!fromDegrees && !mainEditText.getText().toString().isEmpty()) {

            // The text is parsed for each part, so a non-numeric decimal field throws
            // NumberFormatException here, before any field is changed. For a negative value each
            // part keeps the sign: -55.5 gives -55, -30, 0.
            gradEditText.setText(String.valueOf(getDegrees(Double.parseDouble(mainEditText.getText().toString()))));
            minEditText.setText(String.valueOf(getMinutes(Double.parseDouble(mainEditText.getText().toString()))));
            secEditText.setText(String.valueOf(getSeconds(Double.parseDouble(mainEditText.getText().toString()))));
        } else if (!gradEditText.getText().toString().isEmpty()) {

            // All three parts must be whole numbers. An empty or fractional minute or second
            // field, such as 20.5, makes Integer.valueOf throw, and the exception passes up to the
            // caller.
            mainEditText.setText(String.valueOf(getDegrees(Integer.valueOf(
                    gradEditText.getText().toString()), Integer.valueOf(minEditText.getText().toString())
                    , Integer.valueOf(secEditText.getText().toString()))));

        }
    }

    /**
     * Only the first clip item's text is read; the fields change only when that text parses into a
     * LatLng.
     */
    private void pasteFromBuffer(AlertDialog dialog){

        ClipboardManager clipboard = (ClipboardManager) dialog.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = clipboard.getPrimaryClip();

        LatLng latLng = null;

        // An empty clipboard or a non-text clip is treated like unparsable text
        if (clipData != null && clipData.getItemCount() > 0) {
            CharSequence txt = clipData.getItemAt(0).getText();
            if (txt != null) latLng = convertStringToCoords(txt.toString());
        }

        // On failure a short toast is shown and every field is left as it was.
        if(latLng == null)  Toast.makeText(dialog.getContext(), Util.getJokeRes(dialog.getContext(), 5), Toast.LENGTH_SHORT).show();
        else { pasteCoordinates(latLng, dialog); }
    }

    /**
     * Writes both forms directly from the given value without reading the toggle state, so
     * whichever form is visible shows the pasted point.
     */
    public void pasteCoordinates(LatLng latLng, AlertDialog dialog){

        ((EditText)dialog.getWindow().findViewById(R.id.latitudeET)).setText(String.valueOf(latLng.latitude));
        ((EditText)dialog.getWindow().findViewById(R.id.longitudeET)).setText(String.valueOf(latLng.longitude));

        ((EditText)dialog.getWindow().findViewById(R.id.latGradEditText)).setText(String.valueOf(getDegrees(latLng.latitude)));
        ((EditText)dialog.getWindow().findViewById(R.id.latMinEditText)).setText(String.valueOf(getMinutes(latLng.latitude)));
        ((EditText)dialog.getWindow().findViewById(R.id.latSecEditText)).setText(String.valueOf(getSeconds(latLng.latitude)));

        ((EditText)dialog.getWindow().findViewById(R.id.lonGradEditText)).setText(String.valueOf(getDegrees(latLng.longitude)));
        ((EditText)dialog.getWindow().findViewById(R.id.lonMinEditText)).setText(String.valueOf(getMinutes(latLng.longitude)));
        ((EditText)dialog.getWindow().findViewById(R.id.lonSecEditText)).setText(String.valueOf(getSeconds(latLng.longitude)));
    }

    /**
     * The cast truncates toward zero, so -55.9 gives -55 and not -56; the minute and second
     * helpers rely on this so their parts keep the coordinate's sign.
     */
    private int getDegrees(double coordinate){

        return (int) coordinate;
    }

    private int getMinutes(double coordinate){

        int degrees = getDegrees(coordinate);

        // Takes only the fractional degrees, scales them to minutes and truncates: 55.7558 gives
        // 0.7558 * 60 = 45.348, so 45.
        return (int)((coordinate - degrees) * 60);
    }

    private int getSeconds(double coordinate){

        double degrees = getDegrees(coordinate);

        double minutesInSeconds = getMinutes(coordinate) * 60;

        // Gives the remainder after whole minutes, in seconds, truncated: 0.7558 * 3600 = 2720.88,
        // minus 45 * 60 = 2700, gives 20.88, so 20.
        return (int)((coordinate - degrees) * 3600 - minutesInSeconds);
    }

    /**
     * Inverse of the three helpers above. Because seconds were truncated, a round trip can lose up
     * to one second, about 0.00028 degrees.
     */
    private double getDegrees(int deg, int min, int sec){

        return (deg + ((double)min/60) + ((double)sec/3600));
    }


    /**
     * Tries three parsers in order and returns the first that succeeds, or null. "55.75, 37.62"
     * succeeds at the comma split. "55.75 37.62" fails that split, which yields one part, and
     * succeeds at the single-space split. Text with a doubled space splits into three parts, so
     * the space path is skipped.
     */
    private LatLng convertStringToCoords(String coordinates){

        String[] split = coordinates.split(",");

        try {
        if(split.length == 2){

                double lat = Double.valueOf(split[0].trim());
                double lng = Double.valueOf(split[1].trim());

                return new LatLng(lat, lng);
            }
        } catch (NumberFormatException e){

            e.printStackTrace();
        }

        // Split on single spaces only, so each number must be separated by exactly one space to
        // give two parts.
        String[] spaceSplit = coordinates.split(" ");

        try {

            if(spaceSplit.length == 2){

                double lat = Double.valueOf(spaceSplit[0].trim());
                double lng = Double.valueOf(spaceSplit[1].trim());

                return new LatLng(lat, lng);
            }
        } catch (NumberFormatException e){

            e.printStackTrace();
        }

        try {

            // The last attempt passes the raw, untrimmed parts to Coordinates and catches any
            // exception, not only number format errors.
            if(split.length == 2){
                Coordinates c = new Coordinates(split[0], split[1]);

                return new LatLng(c.getLatitude(), c.getLongitude());
            } else if(spaceSplit.length == 2){
                Coordinates c = new Coordinates(spaceSplit[0], spaceSplit[1]);

                return new LatLng(c.getLatitude(), c.getLongitude());
            }
        } catch (Exception e){

            e.printStackTrace();
        }

        return null;
    }

}
