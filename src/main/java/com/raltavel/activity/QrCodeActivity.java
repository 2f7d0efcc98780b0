/*
 * Turns a shared contact card or text into a QR code image shown on screen. onCreate reads the
 * vCard from the EXTRA_STREAM URI, either through the content resolver or from a file that
 * resolveSharedFile has checked, and drops embedded JPEG photo lines as it goes. If that yields
 * nothing, it falls back to EXTRA_TEXT. The text is encoded with ZXing using the fixed hints held
 * in the fields, and the bit matrix is painted pixel by pixel into a bitmap. The lifecycle methods
 * open and close an analytics session and a timed event around the screen's visible life.
 */
package com.raltavel.activity;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.raltavel.util.AutoResizeImageView;
import com.raltavel.util.FlurryHelper;
import com.raltavel.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.EnumMap;
import java.util.Map;

@SuppressWarnings("deprecation")
public class QrCodeActivity extends SherlockFragmentActivity {
	public static final String m_Tag = "QrCodeActivity";

	/**
	 * QR Code Options
	 */
	public static final String QR_CODE_DATA = "qr_code_data";
	public static final String QR_CODE_DIMENSION = "qr_code_dimension";
	public static final String QR_CODE_MARGIN = "qr_code_margin";
	public static final String QR_CODE_ERROR_CORRECTION = "qr_code_error_correction";
	public static final String QR_CODE_CHARACTER_SET = "qr_code_character_set";
	public static final String QR_CODE_BARCODE_FORMAT = "qr_code_barcode_format";

	Menu mMenu;
	private String m_vCardData = null;
	/**
	 * Encoding settings passed to QRCodeWriter as hints: the character set limits the text to
	 * Latin-1, level L gives the least error correction and so the smallest code, and the margin
	 * is the quiet zone in modules.
	 */
	private BarcodeFormat m_BarcodeFormat = BarcodeFormat.QR_CODE;
	private String m_CharacterSet = "ISO-8859-1";
	private ErrorCorrectionLevel m_ErrorCorrection = ErrorCorrectionLevel.L;
	private Integer m_Margin = 2;
	/**
	 * With 0 for both sides, ZXing returns the code at its natural size, one pixel per module plus
	 * the margin, since it only scales up to a larger requested size.
	 */
	private int m_Dimension = 0;
	/**
	 * Opaque ARGB colours: set matrix bits are drawn in m_OneColour and unset bits in
	 * m_ZeroColour.
	 */
	private int m_OneColour = 0xFF000000;// black
	private int m_ZeroColour = 0xFFFFFFFF;// white
	private BitMatrix m_BitMatrix;

	/** Called when the activity is first created. */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_code);

		Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
		AutoResizeImageView qrCode = (AutoResizeImageView) findViewById(R.id.QrCode);

		/**
		 * If this is a share/send intent and we have data
		 */
		if (extras != null)
		{
			// Only intents carrying a stream or text are handled; with no extras, or with neither
			// key, the activity stays open on the empty layout.
			if (extras.containsKey(Intent.EXTRA_STREAM)
					|| extras.containsKey(Intent.EXTRA_TEXT)) {

				Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);

				if (uri != null) {
					StringBuilder stringBuilder = new StringBuilder();
					BufferedReader br = null;
					try {
						// Contact apps share a content stream; a file stream is read only outside this app's data
						br = new BufferedReader(new InputStreamReader(ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
								? getContentResolver().openInputStream(uri) : new FileInputStream(resolveSharedFile(uri))));
						String line = null;
						boolean inPhoto = false;

						// Each kept line is ended again with CRLF, the vCard line ending, whatever
						// the source used.
						while ((line = br.readLine()) != null) {
							// Skip embedded photo lines, with the folded lines that continue them
							inPhoto = line.contains("PHOTO;ENCODING=BASE64;TYPE=JPEG:")
									|| (inPhoto && (line.startsWith(" ") || line.startsWith("\t")));
							// Worked example: "PHOTO;ENCODING=BASE64;TYPE=JPEG:/9j/" sets inPhoto
							// and is skipped, a following " AAAA" keeps it set because it starts
							// with a space, and "END:VCARD" clears it and is kept. A photo line
							// with other parameters is not matched and stays.
							if (!inPhoto)
							{
								stringBuilder.append(line).append("\r\n");
							}
						}
						m_vCardData = stringBuilder.toString();
					} catch (FileNotFoundException e) {
						m_vCardData = stringBuilder.toString();
					} catch (IOException e) {
						e.printStackTrace();
						m_vCardData = stringBuilder.toString();
					} finally {
						if (br != null) {
							try {
								br.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}

				// An empty read counts as no stream at all, so a share carrying both a stream and
				// text still shows the text when the stream gives nothing.
				if (m_vCardData == null || m_vCardData.isEmpty()) {
					m_vCardData = extras.getString(Intent.EXTRA_TEXT);
				}
				/**
				 * If we have some data
				 */
				if (m_vCardData != null && !m_vCardData.isEmpty()) {
					QRCodeWriter qRCodeWriter = new QRCodeWriter();
					Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(
							EncodeHintType.class);
					hints.put(EncodeHintType.CHARACTER_SET, m_CharacterSet);
					hints.put(EncodeHintType.ERROR_CORRECTION, m_ErrorCorrection);
					hints.put(EncodeHintType.MARGIN, m_Margin);

					try {
						// Throws WriterException when the text does not fit a QR code at this
						// error-correction level.
						m_BitMatrix = qRCodeWriter.encode(m_vCardData,
								m_BarcodeFormat, m_Dimension, m_Dimension,
								hints);
						// Create bitmap
						int width = m_BitMatrix.getWidth();
						int height = m_BitMatrix.getWidth();

						Bitmap bmp = Bitmap.createBitmap(width, height,
								Bitmap.Config.ARGB_8888);

						// Each matrix cell becomes exactly one pixel of the bitmap.
						for (int y = 0; y < m_BitMatrix.getHeight(); y++) {
							for (int x = 0; x < m_BitMatrix.getWidth(); x++) {
								bmp.setPixel(x, y,
										m_BitMatrix.get(x, y) ? m_OneColour
												: m_ZeroColour);
							}
						}

						qrCode.setImageBitmap(bmp);
					} catch (WriterException e) {
						Logger.e("QR Code", "Error generating QR Code: " + e.toString());
					}
				} else {
					// There is nothing to encode, so the screen closes straight away.
					this.finish();
				}
			}
		}
	}

	/**
	 * Resolves the shared stream to a file outside this application's data directory
	 */
	private File resolveSharedFile(Uri uri) throws IOException {
		// getCanonicalFile resolves ".." and symbolic links first, so
		// "/data/data/app/../app/files/c.vcf" is compared as "/data/data/app/files/c.vcf".
		File file = new File(uri.getPath()).getCanonicalFile();
		String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
		// Matching the directory itself, or its path plus a separator, refuses
		// "/data/data/app/files/c.vcf" but still allows a sibling such as "/data/data/app2/c.vcf",
		// which a bare startsWith would have refused.
		if (file.getPath().equals(dataDir)
				|| file.getPath().startsWith(dataDir + File.separator)) {
			// Reported as FileNotFoundException so the caller treats a refused path like a missing
			// one.
			throw new FileNotFoundException(file.getPath());
		}
		return file;
	}

	/**
	 * Analytics - Starting a session
	 */
	@Override
	protected void onStart() {

		super.onStart();

		FlurryHelper.startSession(this);

		// Opened as a timed event that onStop closes with endTimedEvent under the same name, so
		// the two strings must stay identical.
		FlurryHelper.logEvent("Share via QR code", true);

		// Paired with addTimeStoppedArrayList in onPause.
		FlurryHelper.addTimeForegroundArrayList();
	}

	/**
	 * Analytics - pausing a session
	 */
	@Override
	protected void onPause() {

		super.onPause();
		FlurryHelper.addTimeStoppedArrayList();
	}

	/**
	 * Analytics - Ending a session
	 */
	@Override
	public void onStop() {

		super.onStop();

		FlurryHelper.endTimedEvent("Share via QR code");
		FlurryHelper.endSession(this);
	}
}
