/*
 * Stand-in for ZBar's Java API (net.sourceforge.zbar.ImageScanner), which no registry serves.
 * The decoding is handed on to ZXing, limited to the enabled symbologies; settings other than
 * Config.ENABLE are taken and have no effect.
 */
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ImageScanner {

	private static final Map<Integer, BarcodeFormat> FORMATS = new HashMap<Integer, BarcodeFormat>();
	static {
		FORMATS.put(Symbol.EAN8, BarcodeFormat.EAN_8);
		FORMATS.put(Symbol.UPCE, BarcodeFormat.UPC_E);
		FORMATS.put(Symbol.UPCA, BarcodeFormat.UPC_A);
		FORMATS.put(Symbol.EAN13, BarcodeFormat.EAN_13);
		FORMATS.put(Symbol.CODE39, BarcodeFormat.CODE_39);
		FORMATS.put(Symbol.QRCODE, BarcodeFormat.QR_CODE);
		FORMATS.put(Symbol.CODE128, BarcodeFormat.CODE_128);
	}

	private final Set<BarcodeFormat> enabled = EnumSet.copyOf(FORMATS.values());
	private SymbolSet results = new SymbolSet();

	/** Symbol.NONE means every symbology. */
	public void setConfig(int symbol, int config, int value) {
		if (config != Config.ENABLE) {
			return;
		}
		Collection<BarcodeFormat> formats = symbol == Symbol.NONE ? FORMATS.values() : Collections.singleton(FORMATS.get(symbol));
		if (value == 0) {
			enabled.removeAll(formats);
		} else {
			enabled.addAll(formats);
		}
	}

	/** Returns the number of symbols found, 0 for none. */
	public int scanImage(Image image) {
		results = new SymbolSet();
		if (enabled.isEmpty()) {
			return 0;
		}
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, new ArrayList<BarcodeFormat>(enabled));
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
				image.data, image.width, image.height, 0, 0, image.width, image.height, false);
		try {
			// At most one symbol per frame here, since ZXing's MultiFormatReader decodes a single
			// barcode, whereas ZBar reports every barcode it finds in the image.
			results.add(new Symbol(new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText()));
		} catch (NotFoundException e) {
		}
		return results.size();
	}

	public SymbolSet getResults() {
		return results;
	}
}
