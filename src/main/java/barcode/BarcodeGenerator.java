/*
 * Base for QR code generators; a subclass must assign writer before encode is called, and may
 * change hints, size and format first.
 */
package barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.HashMap;

import image.ImageFormat;

public abstract class BarcodeGenerator {

	protected Writer writer;
	protected final HashMap<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
	protected int width = 125;
	protected int height = 125;
	protected ImageFormat format = ImageFormat.PNG;

	protected BitMatrix encode(String content) throws WriterException {
		// Width, height and hints are read at call time.
		return writer.encode(content, BarcodeFormat.QR_CODE, width, height, hints);
	}
}
