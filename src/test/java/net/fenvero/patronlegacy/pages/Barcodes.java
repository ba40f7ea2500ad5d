package net.fenvero.patronlegacy.pages;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/** Reads the barcode or QR code an image view shows, as a scanner at the cinema would: "FORMAT text". */
final class Barcodes {
    /**
     * The view must hold a BitmapDrawable, or the cast fails. decode throws when no code is found,
     * which fails the calling test.
     */
    static String read(ImageView view) throws Exception {
        Bitmap image = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // ARGB pixels are read row by row with a stride of the width, for example 200 × 100 gives
        // 20000 ints.
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        Result code = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels))));
        return code.getBarcodeFormat() + " " + code.getText();
    }
}
