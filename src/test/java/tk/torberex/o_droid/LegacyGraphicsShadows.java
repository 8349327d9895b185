package tk.torberex.o_droid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBitmapRegionDecoder;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowLegacyMatrix;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Three places where Robolectric's legacy graphics, the only graphics that it has on Linux Arm,
 * falls short of a device on SDK 35 (robolectric.properties lists these shadows).
 */
public final class LegacyGraphicsShadows {

    private LegacyGraphicsShadows() {
    }

    /**
     * Matrix.invert as a device's Skia does it: in double precision, refusing only determinants
     * below the cube of 1/4096. The legacy shadow works in float and refuses any determinant below
     * 1/4096, which fails AffineUtils for maps of a few hundred metres.
     */
    @Implements(Matrix.class)
    public static class PreciseMatrix extends ShadowLegacyMatrix {

        private static final double NEARLY_ZERO = 1.0 / 4096;

        @RealObject
        private Matrix realMatrix;

        @Implementation
        @Override
        protected boolean invert(Matrix inverse) {
            float[] m = new float[9];
            realMatrix.getValues(m);
            double det = m[0] * cross(m[4], m[8], m[5], m[7]) + m[1] * cross(m[5], m[6], m[3], m[8])
                    + m[2] * cross(m[3], m[7], m[4], m[6]);
            if (Math.abs((float) det) <= NEARLY_ZERO * NEARLY_ZERO * NEARLY_ZERO) return false;
            if (inverse != null) {
                inverse.setValues(new float[]{
                        (float) (cross(m[4], m[8], m[5], m[7]) / det), (float) (cross(m[2], m[7], m[1], m[8]) / det),
                        (float) (cross(m[1], m[5], m[2], m[4]) / det), (float) (cross(m[5], m[6], m[3], m[8]) / det),
                        (float) (cross(m[0], m[8], m[2], m[6]) / det), (float) (cross(m[2], m[3], m[0], m[5]) / det),
                        (float) (cross(m[3], m[7], m[4], m[6]) / det), (float) (cross(m[1], m[6], m[0], m[7]) / det),
                        (float) (cross(m[0], m[4], m[1], m[3]) / det)});
            }
            return true;
        }

        private static double cross(double a, double b, double c, double d) {
            return a * b - c * d;
        }
    }

    /**
     * The file descriptor form of SDK 35 (with a length), which the legacy shadow lacks: the file
     * is read as a stream, which it supports.
     */
    @Implements(value = ImageDecoder.class, minSdk = 28)
    public static class FileImageDecoder extends ShadowImageDecoder {

        @Implementation(minSdk = 34)
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                                              ImageDecoder.Source src) throws IOException {
            return nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, src);
        }
    }

    /** decodeRegion with no options, which a device takes as the default options. */
    @Implements(BitmapRegionDecoder.class)
    public static class RegionDecoder extends ShadowBitmapRegionDecoder {

        @Implementation
        @Override
        protected Bitmap decodeRegion(Rect rect, BitmapFactory.Options options) {
            return super.decodeRegion(rect, options == null ? new BitmapFactory.Options() : options);
        }
    }
}
