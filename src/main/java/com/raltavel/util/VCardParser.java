package com.raltavel.util;

import android.content.Context;

import com.raltavel.data.ParcelablePair;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameters.AddressTypeParameter;
import ezvcard.parameters.EmailTypeParameter;
import ezvcard.parameters.TelephoneTypeParameter;
import ezvcard.types.AddressType;
import ezvcard.types.AnniversaryType;
import ezvcard.types.BirthdayType;
import ezvcard.types.EmailType;
import ezvcard.types.NoteType;
import ezvcard.types.OrganizationType;
import ezvcard.types.PhotoType;
import ezvcard.types.RawType;
import ezvcard.types.StructuredNameType;
import ezvcard.types.TelephoneType;
import ezvcard.types.TitleType;
import ezvcard.types.UrlType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Parses a provided VCF file and adds the extracted field values to a list of
 * key-value pairs, inserting a section header pair whenever the section of
 * the next field changes.
 */
public class VCardParser {

	/**
	 * Id of the section whose header was inserted last; -1 if none yet.
	 */
	private static int mCurrentSection = -1;

	/**
	 * Appends one pair per non-empty field of the first vCard in the file, grouped by fixed field
	 * kind in the order below rather than the order in the file. A section header pair goes in
	 * front of each run of fields that share a section.
	 */
	public static void parseVCardFromFile(Context context, String file,
			ArrayList<ParcelablePair> mTempContactData) {
		// The last-inserted section is static and shared by every call. Resetting it makes the
		// first field of this call always get a header, even if the previous call ended in the
		// same section.
		mCurrentSection = -1;
		File vcfFile = new File(file);
		try {
			// Only the first vCard is read; any further cards in the same file are ignored. A file
			// with no card adds nothing.
			VCard vcard = Ezvcard.parse(vcfFile).first();
			if (vcard == null) {
				return;
			}
			// A card without an N property is read as one with an empty name.
			StructuredNameType structuredName = vcard.getStructuredName() != null ? vcard.getStructuredName() : new StructuredNameType();
			String firstName = structuredName.getGiven();
			if (firstName != null && !firstName.isEmpty()) {
				int section = VCardKeys.getSection("vc_01_first_name");
				insertSectionHeaderIfNeeded(section, mTempContactData);
				mTempContactData.add(new ParcelablePair("vc_01_first_name",
						firstName));
			}

			// Only the first additional name becomes the middle name; any others are dropped.
			List<String> additional = structuredName.getAdditional();
			if (!additional.isEmpty()) {
				int section = VCardKeys.getSection("vc_02_middle_name");
				insertSectionHeaderIfNeeded(section, mTempContactData);
				String middleName = additional.get(0).toString();
				mTempContactData.add(new ParcelablePair("vc_02_middle_name",
						middleName));
			}

			String lastName = structuredName.getFamily();
			if (lastName != null && !lastName.isEmpty()) {
				int section = VCardKeys.getSection("vc_03_last_name");
				insertSectionHeaderIfNeeded(section, mTempContactData);
				mTempContactData.add(new ParcelablePair("vc_03_last_name",
						lastName));
			}

			// Each ORG property adds one pair, using only its first value; the remaining values of
			// that property are not kept.
			for (OrganizationType type : vcard.getOrganizations()) {
				List<String> organization = type.getValues();
				if (organization != null && !organization.isEmpty()) {
					String companyName = organization.get(0).toString();
					int section = VCardKeys.getSection("vc_04_organization");
					insertSectionHeaderIfNeeded(section, mTempContactData);
					mTempContactData.add(new ParcelablePair(
							"vc_04_organization", companyName));
				}
			}

			for (TitleType type : vcard.getTitles()) {
				String title = type.getValue();
				if (title != null && !title.isEmpty()) {
					int section = VCardKeys.getSection("vc_05_job_title");
					insertSectionHeaderIfNeeded(section, mTempContactData);
					mTempContactData.add(new ParcelablePair("vc_05_job_title",
							title));
				}
			}

			// One number with several matching types adds one pair per type. For example,
			// TYPE=CELL,WORK yields both a mobile and a work pair with the same text. Within one
			// number the order is mobile, home, pager, work.
			for (TelephoneType telephone : vcard.getTelephoneNumbers()) {
				// Collect mobile phone number
				Set<TelephoneTypeParameter> types = telephone.getTypes();
				// A number with none of these four types adds nothing.
				if (types.contains(TelephoneTypeParameter.CELL)) {
					String mobilePhone = telephone.getText();
					if (mobilePhone != null && !mobilePhone.isEmpty()) {
						int section = VCardKeys.getSection("vc_06_mobile_phone");
						insertSectionHeaderIfNeeded(section, mTempContactData);
						mTempContactData.add(new ParcelablePair(
								"vc_06_mobile_phone", mobilePhone));
					}
				}
				// Collect home phone number
				if (types.contains(TelephoneTypeParameter.HOME)) {
					String homePhone = telephone.getText();
					if (homePhone != null && !homePhone.isEmpty()) {
						int section = VCardKeys.getSection("vc_07_home_phone");
						insertSectionHeaderIfNeeded(section, mTempContactData);
						mTempContactData.add(new ParcelablePair(
								"vc_07_home_phone", homePhone));
					}
				}
				// Collect pager number
				if (types.contains(TelephoneTypeParameter.PAGER)) {
					String pager = telephone.getText();
					if (pager != null && !pager.isEmpty()) {
						int section = VCardKeys.getSection("vc_09_pager");
						insertSectionHeaderIfNeeded(section, mTempContactData);
						mTempContactData.add(new ParcelablePair(
								"vc_09_pager", pager));
					}
				}
				// Collect work phone number
				if (types.contains(TelephoneTypeParameter.WORK)) {
					String workPhone = telephone.getText();
					if (workPhone != null && !workPhone.isEmpty()) {
						int section = VCardKeys.getSection("vc_08_work_phone");
						insertSectionHeaderIfNeeded(section, mTempContactData);
						mTempContactData.add(new ParcelablePair(
								"vc_08_work_phone", workPhone));
					}
				}
			}

			// An email with neither HOME nor WORK adds nothing; one with both adds two pairs.
			for (EmailType email : vcard.getEmails()) {
				// Collect home email
				Set<EmailTypeParameter> types = email.getTypes();
				if (types.contains(EmailTypeParameter.HOME)) {
					String homeEmail = email.getValue();
					if (homeEmail != null && !homeEmail.isEmpty()) {
						int section = VCardKeys.getSection("vc_13_home_email");
						insertSectionHeaderIfNeeded(section, mTempContactData);
						mTempContactData.add(new ParcelablePair(
								"vc_13_home_email", homeEmail));
					}
				}
				// Collect work email
				if (types.contains(EmailTypeParameter.WORK)) {
					String workEmail = email.getValue();
					if (workEmail != null && !workEmail.isEmpty()) {
						int section = VCardKeys.getSection("vc_14_work_email");
						insertSectionHeaderIfNeeded(section, mTempContactData);
						mTempContactData.add(new ParcelablePair(
								"vc_14_work_email", workEmail));
					}
				}
			}

			// The IM kinds are appended in this code order (skype, aim, jabber, gtalk, msn, yahoo,
			// icq, twitter), not in key-number order. Because headers only compare against the
			// last one, a header may repeat if sections alternate: sections A, B, A give three
			// headers.
			for (RawType type : vcard.getExtendedType("X-SKYPE")) {
				String skype = type.getValue();
				if (skype != null && !skype.isEmpty()) {
					int sectionImSkype = VCardKeys.getSection("vc_19_skype");
					insertSectionHeaderIfNeeded(sectionImSkype,
							mTempContactData);
					mTempContactData.add(new ParcelablePair("vc_19_skype",
							skype));
				}
			}

			for (RawType type : vcard.getExtendedType("X-AIM")) {
				String aim = type.getValue();
				if (aim != null && !aim.isEmpty()) {
					int sectionImAim = VCardKeys.getSection("vc_16_aim");
					insertSectionHeaderIfNeeded(sectionImAim, mTempContactData);
					mTempContactData
							.add(new ParcelablePair("vc_16_aim", aim));
				}
			}

			for (RawType type : vcard.getExtendedType("X-JABBER")) {
				String jabber = type.getValue();
				if (jabber != null && !jabber.isEmpty()) {
					int sectionImJabber = VCardKeys.getSection("vc_23_jabber");
					insertSectionHeaderIfNeeded(sectionImJabber,
							mTempContactData);
					mTempContactData.add(new ParcelablePair("vc_23_jabber",
							jabber));
				}
			}

			for (RawType type : vcard.getExtendedType("X-GOOGLE-TALK")) {
				String gTalk = type.getValue();
				if (gTalk != null && !gTalk.isEmpty()) {
					int sectionImGTalk = VCardKeys.getSection("vc_21_gtalk");
					insertSectionHeaderIfNeeded(sectionImGTalk, mTempContactData);
					mTempContactData
							.add(new ParcelablePair("vc_21_gtalk", gTalk));
				}
			}

			for (RawType type : vcard.getExtendedType("X-MSN")) {
				String winLive = type.getValue();
				if (winLive != null && !winLive.isEmpty()) {
					int sectionImWinLive = VCardKeys.getSection("vc_17_winlive");
					insertSectionHeaderIfNeeded(sectionImWinLive,
							mTempContactData);
					mTempContactData.add(new ParcelablePair(
							"vc_17_winlive", winLive));
				}
			}

			for (RawType type : vcard.getExtendedType("X-YAHOO")) {
				String yahoo = type.getValue();
				if (yahoo != null && !yahoo.isEmpty()) {
					int sectionImYahoo = VCardKeys.getSection("vc_18_yahoo");
					insertSectionHeaderIfNeeded(sectionImYahoo,
							mTempContactData);
					mTempContactData.add(new ParcelablePair("vc_18_yahoo",
							yahoo));
				}
			}

			for (RawType type : vcard.getExtendedType("X-ICQ")) {
				String icq = type.getValue();
				if (icq != null && !icq.isEmpty()) {
					int sectionImIcq = VCardKeys.getSection("vc_22_icq");
					insertSectionHeaderIfNeeded(sectionImIcq, mTempContactData);
					mTempContactData
							.add(new ParcelablePair("vc_22_icq", icq));
				}
			}

			for (RawType type : vcard.getExtendedType("X-TWITTER")) {
				String twitter = type.getValue();
				if (twitter != null && !twitter.isEmpty()) {
					int sectionImTwitter = VCardKeys.getSection("vc_24_twitter");
					insertSectionHeaderIfNeeded(sectionImTwitter,
							mTempContactData);
					mTempContactData.add(new ParcelablePair(
							"vc_24_twitter", twitter));
				}
			}

			// Only the street part is kept; the rest of the address is not added. An address with
			// neither HOME nor WORK adds nothing.
			for (AddressType address : vcard.getAddresses()) {
				// Collect home address
				Set<AddressTypeParameter> types = address.getTypes();
				if (types.contains(AddressTypeParameter.HOME)) {
					String homeAddress = address.getStreetAddress();
					if (homeAddress != null && !homeAddress.isEmpty()) {
						int section = VCardKeys.getSection("vc_25_home_address");
						insertSectionHeaderIfNeeded(section, mTempContactData);
						mTempContactData.add(new ParcelablePair(
								"vc_25_home_address", homeAddress));
					}
				}
				// Collect work address
				if (types.contains(AddressTypeParameter.WORK)) {
					String workAddress = address.getStreetAddress();
					if (workAddress != null && !workAddress.isEmpty()) {
						int section = VCardKeys.getSection("vc_26_work_address");
						insertSectionHeaderIfNeeded(section, mTempContactData);
						mTempContactData.add(new ParcelablePair(
								"vc_26_work_address", workAddress));
					}
				}
			}

			for (BirthdayType type : vcard.getBirthdays()) {
				// Only a birthday with a full date adds a pair; one given as text or as a partial
				// date has none and is skipped.
				if (type.getDate() == null) {
					continue;
				}
				long millisecond = type.getDate().getTime();
				// The stored string uses the device's medium date format, so the same vCard yields
				// different text under different locales.
				DateFormat dateFormat = android.text.format.DateFormat
						.getMediumDateFormat(context);
				Date resultDate = new Date(millisecond);
				String birthday = dateFormat.format(resultDate);
				int section = VCardKeys.getSection("vc_28_birthday");
				insertSectionHeaderIfNeeded(section, mTempContactData);
				mTempContactData.add(new ParcelablePair("vc_28_birthday",
						birthday));
			}

			for (AnniversaryType type : vcard.getAnniversaries()) {
				// Formatted and skipped the same way as birthdays, with one pair per anniversary.
				if (type.getDate() == null) {
					continue;
				}
				long millisecond = type.getDate().getTime();
				DateFormat dateFormat = android.text.format.DateFormat
						.getMediumDateFormat(context);
				Date resultDate = new Date(millisecond);
				String anniversary = dateFormat.format(resultDate);
				int section = VCardKeys.getSection("vc_29_anniversary");
				insertSectionHeaderIfNeeded(section, mTempContactData);
				mTempContactData.add(new ParcelablePair("vc_29_anniversary",
						anniversary));
			}

			for (UrlType type : vcard.getUrls()) {
				String website = type.getValue();
				if (website != null && !website.isEmpty()) {
					int section = VCardKeys.getSection("vc_31_website");
					insertSectionHeaderIfNeeded(section, mTempContactData);
					mTempContactData.add(new ParcelablePair("vc_31_website",
							website));
				}
			}

			for (NoteType type : vcard.getNotes()) {
				String notes = type.getValue();
				if (notes != null && !notes.isEmpty()) {
					int section = VCardKeys.getSection("vc_32_notes");
					insertSectionHeaderIfNeeded(section, mTempContactData);
					mTempContactData.add(new ParcelablePair("vc_32_notes",
							notes));
				}
			}

		} catch (FileNotFoundException e) {
			// On a read error the method returns quietly. The list keeps any pairs appended before
			// the failure, and the caller gets no signal.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds a section header pair (section tag, section id) to the list if the
	 * given section differs from the one whose header was inserted last.
	 * 
	 * @param section
	 *            the section id of the field about to be added
	 * @param mTempContactData
	 *            the list of contact data pairs
	 */
	private static void insertSectionHeaderIfNeeded(int section,
			ArrayList<ParcelablePair> mTempContactData) {
		// The header pair has the section tag as key and the section id as a decimal string as
		// value, e.g. section -16 gives value "-16".
		if (section != mCurrentSection) {
			// Create a new section header
			mTempContactData.add(new ParcelablePair(
					VCardKeys.sSectionIdToTag.get(section), String
							.valueOf(section)));

			// Update mCurrentSection
			mCurrentSection = section;
		}
	}

	/**
	 * Parse the photo from VCard file and return it as byte array.
	 * @param file
	 * @return photo in byte array format
	 */
	public static byte[] parsePhoto(String file) {
		// Stays null when the card has no photo or the file cannot be read or holds no card.
		byte[] photoData = null;
		File vcfFile = new File(file);
		try {
			VCard vcard = Ezvcard.parse(vcfFile).first();
			if (vcard == null) {
				return photoData;
			}
			for (PhotoType photo : vcard.getPhotos()) {
				// With several photos the last one wins.
				photoData = photo.getData();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return photoData;
	}

}
