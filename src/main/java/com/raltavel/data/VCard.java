/*
 * Builds vCard 2.1 text from a profile's tagged values and saves it as a .vcf file. Both
 * generators write BEGIN and VERSION, then pass each non-name tag to encodeVcardField. They hold
 * the name parts back until every row has been seen, so encodeVcardName writes N and FN once,
 * after the other fields. They then append an optional PHOTO, a UTC REV stamp and END. A value is
 * quoted-printable encoded with a UTF-8 charset parameter when it contains a line break or fails
 * Verify.isAsciiOnly. saveToFile chooses external or internal storage, with an optional per-widget
 * subfolder, and returns the full path.
 */
package com.raltavel.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;
import android.util.SparseBooleanArray;

import com.raltavel.util.Logger;
import com.raltavel.util.QuotedPrintableCodec;
import com.raltavel.util.Verify;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Class encapsulating methods for generating and saving VCARDs
 */
@SuppressLint("SimpleDateFormat")
public class VCard {

	/**
	 * Shared by prepareEntry, the ADR lines and the N/FN lines as the charset parameter that goes
	 * with quoted-printable encoding.
	 */
	public static final String CHARSET_UTF = "CHARSET=UTF-8";

	private static final String TAG = "VCard";
	private static final String ENCODING_QP = "ENCODING=QUOTED-PRINTABLE";
	public static final String VCARD_MIME_TYPE = "text/x-vcard";
	public static final String TEMP_VCARD_FILE = "contact2share.vcf";

	/**
	 * One codec instance serves every encodeToQp call in the class.
	 */
	private static QuotedPrintableCodec qpEncoder = new QuotedPrintableCodec();

	/**
	 * As its name suggests, this method encodes a String in Quoted Printable format;
	 * 
	 * @param s the String to be encoded
	 * @return the encoded String, or an empty String if encoding fails
	 */
	private static String encodeToQp(String s) {
		// If encoding throws, the caller still writes the property line, but with nothing after
		// the colon.
		String result = "";
		try {
			result = qpEncoder.encode(s);
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage());
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns the part of a line after the property name, so callers prepend names such as
	 * "TEL;CELL". For example, isEncode false with "555" gives ":555\r\n", while true gives
	 * ";ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:" plus the encoded value and CRLF.
	 */
	private static StringBuilder prepareEntry(boolean isEncode, String value) {
		return new StringBuilder()
				.append(isEncode ? ";" : "")
				.append(isEncode ? ENCODING_QP : "")
				.append(isEncode ? ";" : "")
				.append(isEncode ? CHARSET_UTF : "")
				.append(':')
				.append(isEncode ? encodeToQp(value) : value)
				.append("\r\n");
	}

	/**
	 * Save a vCard to a file
	 *
	 * @param vCard String with the generated vCard  
	 * @param  vCardName name of the file
	 * @param  widgetId id of widget
	 * @return filePath, or null if writing failed
	 */
	public static String saveToFile(String vCard, String vCardName, int widgetId, Context context) {

		String filePath = null;

		// use externalStorage
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// The path always ends with a separator, so the file name can be appended directly. A
			// widgetId of -1 or less adds no subfolder; widgetId 3 adds "3/" under the vCards
			// folder.
			filePath = context.getExternalFilesDir(File.separator + "vCards").getAbsolutePath() + File.separator + ((widgetId>-1)?widgetId+File.separator:""); 
		}
		// else use internalStorage
		else {
			filePath = context.getFilesDir().getAbsolutePath() + File.separator + ((widgetId>-1)?widgetId+File.separator:"");
		}


		// The file name comes from Verify.makeSafeFilename on vCardName plus the ".vcf" suffix;
		// the returned path is filePath plus this name.
		final String fileName = Verify.makeSafeFilename(vCardName) + ".vcf";

		File file_directory = new File(filePath);
		// Creates the directory tree, including any widget subfolder, before a stream is opened in
		// it.
		file_directory.mkdirs();

		FileOutputStream fop = null;
		try {

			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				File file = new File(file_directory, fileName);
				fop = new FileOutputStream(file);
			}
			else{
				// openFileOutput writes only to the files root, so a widget's file goes into its subfolder
				fop = (widgetId>-1) ? new FileOutputStream(new File(file_directory, fileName)) : context.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
			}

			// Written as US-ASCII. Fields that fail the ASCII check reach this point already
			// quoted-printable encoded, and the photo is Base64.
			fop.write(vCard.getBytes("US-ASCII"));

			fop.flush();
			fop.close();

		} catch (IOException e) {
			// The stream is closed only if it was opened; callers get null on any write failure.
			if (fop != null) {
				try {
					fop.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			return null;
		}

		// return the file path
		return filePath + fileName;
	}


	/**
	 * Generate a vCard 2.1 from an array list
	 * 
	 *  
	 * @param dataList listdata as ArrayList
	 * @param checkedDataList checked listdata as SparseBooleanArray
	 * @param encodedPhotoString the photo as base64 string
	 * @return String with vCard
	 */
	@SuppressLint("SimpleDateFormat")
	public static  String generateVCardFromList(final ArrayList<ParcelablePair> dataList,final SparseBooleanArray checkedDataList, final String encodedPhotoString) {

		StringBuilder vcard = new StringBuilder();

		// vCard start
		vcard.append("BEGIN:VCARD").append(
				"\r\n");

		// Vcard version
		vcard.append("VERSION:2.1").append("\r\n");

		// generate Name
		// generate the field N & FN
		String first_name = "", last_name = "", middle_name = "";

		//iterate through the dataList
		for (int i=0; i<dataList.size(); i++){
			// Only the indices set to true in checkedDataList are exported. Indices absent from
			// the SparseBooleanArray read as false.
			if (checkedDataList.get(i)){
				final String tag = dataList.get(i).first;
				final String value = dataList.get(i).second;

				// If a name tag appears more than once, the later value wins, because the fields
				// are only stored here and written after the loop.
				if (tag.equalsIgnoreCase("vc_01_first_name")) {
					first_name = value;
				}
				else if (tag.equalsIgnoreCase("vc_02_middle_name")) {
					middle_name = value;
				}
				else if (tag.equalsIgnoreCase("vc_03_last_name")) {
					last_name = value;
				}
				else {
					encodeVcardField(tag, value, vcard);
				}

			}
		}

		// Runs even when no name tag was checked; encodeVcardName then writes nothing.
		encodeVcardName(first_name, middle_name, last_name, vcard);

		if (encodedPhotoString != null) {
			// The Base64 string is appended exactly as given. The extra CRLF leaves a blank line
			// after the PHOTO value.
			vcard.append("PHOTO;ENCODING=BASE64;TYPE=JPEG:").append(encodedPhotoString).append(
					"\r\n").append("\r\n");
		}

		// revision timestamp
		final long time = System.currentTimeMillis();

		// The literal 'Z' marks UTC, so the formatter's zone must be set to UTC on the next line
		// for the stamp to be correct.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		vcard.append("REV:" + df.format(time) + "\r\n");

		// End of vCard
		vcard.append("END:VCARD").append("\r\n");

		// return the vCard as String
		return vcard.toString();
	}

	/**
	 * Generate a vCard 2.1
	 *
	 *  
	 * @param dbAdapter dbAdapter
	 * @param profileId profileId
	 * @param profilePicturePath path of the profile picture, may be null
	 * @return String with vCard
	 */
	public static  String generateVCard(DBAdapter dbAdapter, long profileId, String profilePicturePath) {

		StringBuilder vcard = new StringBuilder();

		// vCard start
		vcard.append("BEGIN:VCARD").append(
				"\r\n");

		// Vcard version
		vcard.append("VERSION:2.1").append("\r\n");
		String value, tag;

		// generate Name
		// generate the field N & FN
		String first_name = "", last_name = "", middle_name = "";
		// Each row supplies a "tag" and a "value" column, which are read by name below.
		final Cursor dataCursor = dbAdapter.fetchPropertiesByProfileIdForShare(profileId);

		while (dataCursor.moveToNext()) {

			tag = dataCursor.getString(dataCursor.getColumnIndex("tag"));
			value = dataCursor.getString(dataCursor.getColumnIndex("value"));

			if (tag.equalsIgnoreCase("vc_01_first_name")) {
				first_name = value;
			}
			else if (tag.equalsIgnoreCase("vc_02_middle_name")) {
				middle_name = value;
			}
			else if (tag.equalsIgnoreCase("vc_03_last_name")) {
				last_name = value;
			}
			else {
				encodeVcardField(tag, value, vcard);
			}
		}
		// The cursor is closed only after the loop has read every row.
		dataCursor.close();

		// generate the name entries
		encodeVcardName(first_name, middle_name, last_name, vcard);

		if (profilePicturePath != null) {

			// decodeFile yields null for an unreadable image, and then no PHOTO line is written.
			final Bitmap face_bmp = BitmapFactory.decodeFile(profilePicturePath);
			if (face_bmp !=null) {
				ByteArrayOutputStream profilePictureOutputStream = new ByteArrayOutputStream();
				// The bitmap is re-encoded as JPEG at quality 90 to match TYPE=JPEG. NO_WRAP keeps
				// the Base64 on one line.
				face_bmp.compress(Bitmap.CompressFormat.JPEG, 90,	profilePictureOutputStream);
				byte[] profilePictureByteArray = profilePictureOutputStream.toByteArray();
				final String encodedProfilePicture = Base64.encodeToString(profilePictureByteArray, Base64.NO_WRAP);
				vcard.append("PHOTO;ENCODING=BASE64;TYPE=JPEG:").append(encodedProfilePicture).append(
						"\r\n").append("\r\n");
				try {
					profilePictureOutputStream.flush();
					profilePictureOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}

		// revision timestamp
		final long time = System.currentTimeMillis();

		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		vcard.append("REV:" + df.format(time) + "\r\n");

		// End of vCard
		vcard.append("END:VCARD").append("\r\n");

		// return the vCard as String
		return vcard.toString();
	}

	/**
	 * Maps an app tag to a vCard property and appends one line. The X-SKYPE tag appends two lines.
	 * Tags that match no branch add nothing. isEncode is computed from the raw value, before any
	 * vCardEscape.
	 */
	private static void encodeVcardField(String tag, String value, StringBuilder vcard) {
		boolean isEncode = value.contains("\n") || value.contains("\r\n")
				|| !Verify.isAsciiOnly(value);

		if (tag.equalsIgnoreCase("vc_06_mobile_phone")) {
			vcard.append("TEL;CELL").append(prepareEntry(isEncode, value));
		}
		else if (tag.equalsIgnoreCase("vc_07_home_phone")) {
			vcard.append("TEL;HOME").append(prepareEntry(isEncode, value));
		}
		else if (tag.equalsIgnoreCase("vc_08_work_phone")) {
			vcard.append("TEL;WORK").append(prepareEntry(isEncode, value));
		}
		else if (tag.equalsIgnoreCase("vc_04_organization")) {
			// In this method only the organization and the three address values go through
			// Verify.vCardEscape.
			value = Verify.vCardEscape(value);
			vcard.append("ORG").append(
					prepareEntry(isEncode, value));
		}
		else if (tag.equalsIgnoreCase("vc_05_job_title")){
			vcard.append("TITLE").append(
					prepareEntry(isEncode, value));
		}
		else if (tag.equalsIgnoreCase("vc_13_home_email")) {
			vcard.append("EMAIL;HOME").append(
					prepareEntry(isEncode, value));
		}
		else if (tag.equalsIgnoreCase("vc_14_work_email")) {
			vcard.append("EMAIL;WORK").append(
					prepareEntry(isEncode, value));
		}
		else if (tag.equalsIgnoreCase("vc_15_other_email")) {
			vcard.append("EMAIL").append(
					prepareEntry(isEncode, value));
		}
		else if (tag.equalsIgnoreCase("vc_11_work_fax")) {
			vcard.append("TEL;FAX;WORK").append(
					prepareEntry(isEncode, value));
		}
		else if (tag.equalsIgnoreCase("vc_10_home_fax")) {
			vcard.append("TEL;FAX;HOME").append(
					prepareEntry(isEncode, value));
		}
		else if (tag.equalsIgnoreCase("vc_09_pager")) {
			vcard.append("TEL;PAGER").append(
					prepareEntry(isEncode, value));
		}
		else if (tag.equalsIgnoreCase("vc_12_other_phone")) {
			vcard.append("TEL").append(
					prepareEntry(isEncode, value));
		}
		else if (tag.equalsIgnoreCase("vc_25_home_address")) {
			value = Verify.vCardEscape(value);
			// ADR is a structured value. The two leading empty components and four trailing ones
			// place the whole text in the third component. For example, an unencoded "Main St 1"
			// becomes "ADR;HOME:;;Main St 1;;;;\r\n".
			vcard.append("ADR;HOME").append(isEncode ? (";ENCODING=QUOTED-PRINTABLE;" + CHARSET_UTF + ':' + ';'+ ';'): ":;;").append(isEncode ? encodeToQp(value) : value).append(";;;;").append("\r\n");
		}
		else if (tag.equalsIgnoreCase("vc_26_work_address")) {
			value = Verify.vCardEscape(value);
			vcard.append("ADR;WORK").append(isEncode ? (";ENCODING=QUOTED-PRINTABLE;" + CHARSET_UTF + ':' + ';'+ ';'): ":;;").append(isEncode ? encodeToQp(value) : value).append(";;;;").append("\r\n");
		}
		else if (tag.equalsIgnoreCase("vc_27_other_address")) {
			value = Verify.vCardEscape(value);
			vcard.append("ADR").append(isEncode ? (";ENCODING=QUOTED-PRINTABLE;" + CHARSET_UTF + ':' + ';'+ ';'): ":;;").append(isEncode ? encodeToQp(value) : value).append(";;;;").append("\r\n");
		}
		else if (tag.equalsIgnoreCase("vc_19_skype")) {
			// The same value is written under two property names, one line each.
			vcard.append("X-SKYPE").append(
					prepareEntry(isEncode, value));
			vcard.append("X-SKYPE-USERNAME").append(
					prepareEntry(isEncode, value));
		}
		else if (tag.equalsIgnoreCase("vc_21_gtalk")) {
			vcard.append("X-GOOGLE-TALK").append(
					prepareEntry(isEncode, value));
		}
		else if (tag.equalsIgnoreCase("vc_24_twitter")) {
			vcard.append("X-TWITTER").append(
					prepareEntry(isEncode, value));
		}
		else if (tag.equalsIgnoreCase("vc_16_aim")) {
			vcard.append("X-AIM").append(
					prepareEntry(isEncode, value));
		}
		else if (tag.equalsIgnoreCase("vc_17_winlive")) {
			vcard.append("X-MSN").append(
					prepareEntry(isEncode, value));
		}
		else if (tag.equalsIgnoreCase("vc_18_yahoo")) {
			vcard.append("X-YAHOO").append(
					prepareEntry(isEncode, value));
		}
		else if (tag.equalsIgnoreCase("vc_23_jabber")) {
			vcard.append("X-JABBER").append(
					prepareEntry(isEncode, value));
		}
		else if (tag.equalsIgnoreCase("vc_22_icq")) {
			vcard.append("X-ICQ").append(
					prepareEntry(isEncode, value));
		}
		else if (tag.equalsIgnoreCase("vc_28_birthday")) {
			vcard.append("BDAY").append(
					prepareEntry(isEncode, value));
		}
		else if (tag.equalsIgnoreCase("vc_29_anniversary")) {
			vcard.append("X-ANNIVERSARY").append(
					prepareEntry(isEncode, value));
		}
		else if (tag.equalsIgnoreCase("vc_32_notes")) {
			vcard.append("NOTE").append(
					prepareEntry(isEncode, value));
		}
		else if (tag.equalsIgnoreCase("vc_31_website")) {
			vcard.append("URL").append(
					prepareEntry(isEncode, value));
		}

	}

	/**
	 * Writes N as last;first;middle; and FN as the space-joined full name. For example, first
	 * "Ann", empty middle and last "Lee" give "N:Lee;Ann;;" and "FN:Ann Lee".
	 */
	private static void encodeVcardName(String first, String middle, String last, StringBuilder vcard) {

		boolean isEncode;
		// entry is null only when all three parts are empty, and then neither N nor FN is written.
		// The space before middle is added only when middle is non-empty.
		String entry = (first.length() > 0 || middle.length() > 0 || last.length() > 0) ? new StringBuilder(
				first
				.toString()).append(middle.isEmpty() ? ""
						: " ").append(middle.toString()).append(" ").append(
								last.toString()).toString() : null;
								if (entry != null) {
									// Trimming removes the leading space left when first is empty.
									// For example, only last "Lee" gives " Lee", which becomes
									// "Lee".
									entry = entry.trim();
									// One decision covers all parts: if any part fails the checks,
									// N and FN are both quoted-printable encoded.
									isEncode = entry.contains("\n")
											|| entry.contains("\r\n")
											|| !Verify.isAsciiOnly(entry);
									//Name parts should be escaped
									String first_esc = first; 
									String middle_esc = middle;
									String last_esc = last;

									// The escaped parts feed only N. FN uses the trimmed,
									// unescaped entry.
									first_esc = Verify.vCardEscape(first_esc);
									middle_esc = Verify.vCardEscape(middle_esc);
									last_esc = Verify.vCardEscape(last_esc);

									//Format the N property
									vcard.append("N").append(
											isEncode ? (';' + ENCODING_QP + ';' + CHARSET_UTF
													+ ':')
													: ":").append(
															isEncode ? encodeToQp(last_esc)
																	: last_esc).append(';').append(
																			isEncode ? encodeToQp(first_esc)
																					: first_esc).append(";").append(
																							isEncode ? encodeToQp(middle_esc)
																									: middle_esc).append(';').append("\r\n");

									//Format the FN property
									vcard.append("FN").append(
											isEncode ? (';' + ENCODING_QP + ';' + CHARSET_UTF
													+ ':')
													: ":").append(isEncode ? encodeToQp(entry)
															: entry).append("\r\n");
								}
	}

}
