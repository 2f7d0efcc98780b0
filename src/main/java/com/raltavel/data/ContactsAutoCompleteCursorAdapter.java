/*
 * Suggests phone contacts for an auto-complete text field. runQueryOnBackgroundThread searches the
 * contacts provider's phone rows by display name and falls back to the number. If both searches
 * are empty, it wraps the empty result in a ContactCursor that fakes one row holding the typed
 * text with letters mapped to keypad digits. The typed text is kept on the wrapper as a key, which
 * newView and bindView use to bold the first match in name and number before rendering it as HTML.
 * Every cursor bound here must be a ContactCursor, since the view methods and convertToString cast
 * to it.
 */
package com.raltavel.data;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Color;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.TextView;

import com.raltavel.activity.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactsAutoCompleteCursorAdapter extends CursorAdapter implements
		Filterable {
	private ContentResolver m_Content;

	private TextView m_Name;

	private TextView m_Type;

	private TextView m_Number;

	/**
	 * Passes reads through to the wrapped cursor until an extra is set. After that it reports one
	 * row at position 0 and answers column reads from getExtraValue.
	 */
	private class ContactCursor extends CursorWrapper {
		String typedNumber = null;
		String convertedNumber = null;
		/**
		 * The typed constraint, used only for bolding matches; the two fields above hold the fake
		 * row's name and number.
		 */
		String m_Key = null;

		public ContactCursor(Cursor cursor) {
			super(cursor);
		}

		@Override
		public int getCount() {
			// Once an extra is set the count is always 1, even though the wrapped cursor is empty
			// on that path.
			return (hasExtra() ? 1 : super.getCount());
		}

		@Override
		public int getPosition() {
			return (hasExtra() ? 0 : super.getPosition());
		}

		@Override
		public boolean moveToPosition(int position) {
			// Only position 0 is valid, so moveToFirst returns true and any other position returns
			// false.
			return (hasExtra() ? (position == 0) : super.moveToPosition(position));
		}

		/**
		 * Column indexes still come from the wrapped cursor's projection, so a column is
		 * recognised only if that query asked for it. The row's type is TYPE_CUSTOM with the label
		 * "Converted", which getType shows as "(Converted)".
		 */
		private Object getExtraValue(int column) {
			if (column == getColumnIndex(Phone.DISPLAY_NAME))
				return this.typedNumber;
			if (column == getColumnIndex(Phone.NUMBER))
				return this.convertedNumber;
			if (column == getColumnIndex(Phone.TYPE))
				return Integer.valueOf(Phone.TYPE_CUSTOM);
			if (column == getColumnIndex(Phone.LABEL))
				return "Converted";
			if (column == getColumnIndex(Phone._ID))
				return Long.valueOf(-1L);
			else
				return null;
		}

		@Override
		public int getInt(int column) {
			return hasExtra() ? (Integer) this.getExtraValue(column) : super
					.getInt(column);
		}

		@Override
		public long getLong(int column) {
			return hasExtra() ? (Long) this.getExtraValue(column) : super
					.getLong(column);
		}

		@Override
		public String getString(int column) {
			return hasExtra() ? (String) this.getExtraValue(column) : super
					.getString(column);
		}

		/**
		 * Conversion happens only when the whole text is letters, digits, + - # * ( ) or spaces;
		 * otherwise the number stays exactly as typed. Example: "1-800-FLOWERS" becomes
		 * "1-800-3569377". An empty string fails the one-or-more match and leaves convertedNumber
		 * empty, so hasExtra stays false.
		 */
		public void setExtra(String value) {
			this.typedNumber = value;
			this.convertedNumber = this.typedNumber;
			if (this.convertedNumber.matches("[a-zA-Z0-9\\+\\-#\\*\\(\\) ]+")) {
				this.convertedNumber = this.convertedNumber.replaceAll("[aAbBcC]", "2");
				this.convertedNumber = this.convertedNumber.replaceAll("[dDeEfF]", "3");
				this.convertedNumber = this.convertedNumber.replaceAll("[gGhHiI]", "4");
				this.convertedNumber = this.convertedNumber.replaceAll("[jJkKlL]", "5");
				this.convertedNumber = this.convertedNumber.replaceAll("[mMnNoO]", "6");
				this.convertedNumber = this.convertedNumber.replaceAll("[pPqQrRsS]", "7");
				this.convertedNumber = this.convertedNumber.replaceAll("[tTuUvV]", "8");
				this.convertedNumber = this.convertedNumber.replaceAll("[wWxXyYzZ]", "9");
			}
		}

		/**
		 * An unset or empty converted number means the wrapper passes every read through.
		 */
		public boolean hasExtra() {
			return ((this.convertedNumber != null) && !this.convertedNumber
					.equals(""));
		}
		
		public void setKey(String key) {
			m_Key = key;
		}
		
		public String getKey() {
			return m_Key;
		}
	}

	/**
	 * Flags 0 sets neither FLAG_AUTO_REQUERY nor FLAG_REGISTER_CONTENT_OBSERVER.
	 */
	public ContactsAutoCompleteCursorAdapter(Context context, Cursor cursor) {
		this(context, cursor, 0);
	}

	public ContactsAutoCompleteCursorAdapter(Context context, Cursor cursor,
			int flags) {
		super(context, cursor, flags);
		// Kept for the contact queries in runQueryOnBackgroundThread.
		m_Content = context.getContentResolver();
	}

	@Override
	@SuppressLint("DefaultLocale")
	public void bindView(View view, Context context, Cursor cursor) {
		// First, let's get the position of each thing we want to display
		int name = cursor.getColumnIndexOrThrow(Phone.DISPLAY_NAME);
		// getColumnIndex gives -1 if the column is absent; only the name column throws instead.
		int type = cursor.getColumnIndex(Phone.TYPE);
		int label = cursor.getColumnIndex(Phone.LABEL);
		int number = cursor.getColumnIndex(Phone.NUMBER);

		String full_name = cursor.getString(name);
		String full_number = cursor.getString(number);

		// bold the query substring

		// A null constraint lists every phone with no key, so nothing is bolded
		if (!((ContactCursor) cursor).hasExtra() && ((ContactCursor) cursor).getKey() != null) {
			String query = ((ContactCursor) cursor).getKey();
			// The query and the text are both lower-cased, and the query is matched as literal
			// text. Only the first match in each field is bolded.
			Pattern pattern = Pattern.compile(Pattern.quote(query.toLowerCase()));
			Matcher matcher = pattern.matcher(full_name.toLowerCase());
			if (matcher.find()) {
				int start = matcher.start();
				int end = matcher.end();
				// Offsets from the lower-cased text are applied to the original. Example: query
				// "an" in "Joan Smith" matches at 2 to 4, giving "Jo<b>an</b> Smith".
				full_name = full_name.substring(0, start) + "<b>"
						+ full_name.substring(start, end) + "</b>"
						+ full_name.substring(end, full_name.length());
			}
			// The same pattern is reused, so typed digits can be bolded inside the number.
			matcher = pattern.matcher(full_number.toLowerCase());
			if (matcher.find()) {
				int start = matcher.start();
				int end = matcher.end();
				full_number = full_number.substring(0, start) + "<b>"
						+ full_number.substring(start, end) + "</b>"
						+ full_number.substring(end, full_number.length());
			}
		}

		// We can't set the widget text until we find the widgets, of course
		TextView text_1 = (TextView) view
				.findViewById(R.id.autoCompleteListEntryName);
		// Html.fromHtml turns the inserted b tags into bold spans.
		text_1.setText(Html.fromHtml(full_name));

		TextView text_2 = (TextView) view
				.findViewById(R.id.autoCompleteListEntryType);
		// getType returns null for unlisted types, which leaves this field empty.
		text_2.setText(getType(cursor.getInt(type), cursor.getString(label)));

		TextView text_3 = (TextView) view
				.findViewById(R.id.autoCompleteListEntryNumber);
		text_3.setText(Html.fromHtml(full_number));
	}

	@Override
	@SuppressLint("DefaultLocale")
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// The parent is passed only for layout parameters; the list attaches the row itself.
		View view = inflater.inflate(R.layout.auto_complete_list_entry, parent,
				false);

		// These fields are overwritten on each call and only refer to the most recently inflated
		// row.
		m_Name = (TextView) view.findViewById(R.id.autoCompleteListEntryName);
		m_Type = (TextView) view.findViewById(R.id.autoCompleteListEntryType);
		m_Number = (TextView) view.findViewById(R.id.autoCompleteListEntryNumber);

		// Now we'll bind the data to the new widgets
		int name = cursor.getColumnIndex(Phone.DISPLAY_NAME);
		int type = cursor.getColumnIndex(Phone.TYPE);
		int label = cursor.getColumnIndex(Phone.LABEL);
		int number = cursor.getColumnIndex(Phone.NUMBER);

		String full_name = cursor.getString(name);
		String full_number = cursor.getString(number);

		// bold the query substring

		// A null constraint lists every phone with no key, so nothing is bolded
		if (!((ContactCursor) cursor).hasExtra() && ((ContactCursor) cursor).getKey() != null) {
			String query = ((ContactCursor) cursor).getKey();
			Pattern pattern = Pattern.compile(Pattern.quote(query.toLowerCase()));
			Matcher matcher = pattern.matcher(full_name.toLowerCase());
			if (matcher.find()) {
				int start = matcher.start();
				int end = matcher.end();
				full_name = full_name.substring(0, start) + "<b>"
						+ full_name.substring(start, end) + "</b>"
						+ full_name.substring(end, full_name.length());
			}
			matcher = pattern.matcher(full_number.toLowerCase());
			if (matcher.find()) {
				int start = matcher.start();
				int end = matcher.end();
				full_number = full_number.substring(0, start) + "<b>"
						+ full_number.substring(start, end) + "</b>"
						+ full_number.substring(end, full_number.length());
			}
		}

		m_Name.setText(Html.fromHtml(full_name));

		m_Type.setText(getType(cursor.getInt(type), cursor.getString(label)));

		m_Number.setText(Html.fromHtml(full_number));

		// Colours are set only when a row is inflated; bindView leaves them as they are when a row
		// is reused.
		m_Name.setTextColor(Color.BLACK);

		m_Number.setTextColor(Color.BLACK);

		m_Type.setTextColor(Color.GRAY);

		m_Name.getText().toString().indexOf(String.valueOf(((ContactCursor) cursor).getKey()));
		((ContactCursor) cursor).getKey();

		// Return our brand new view
		return view;
	}

	@Override
	public String convertToString(Cursor cursor) {
		// Given cursor, return the text to display in the edit widget:
		// "Name <number>" for a contact, or just the number for a converted entry
		String full = null;

		// First, let's get the position of each thing we want to display
		int name = cursor.getColumnIndexOrThrow(Phone.DISPLAY_NAME);

		int number = cursor.getColumnIndex(Phone.NUMBER);

		// Example: a contact gives "Joan Smith <555 1234>", while the converted row gives just its
		// number, such as "1-800-3569377".
		if (!((ContactCursor) cursor).hasExtra())
			full = cursor.getString(name) + " <" + cursor.getString(number)
					+ ">";
		else
			full = cursor.getString(number);

		return full;
	}

	@Override
	@SuppressLint("DefaultLocale")
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// A cursor from a filter query provider is returned as is, without a key and without
		// moveToFirst.
		Cursor cursor = null;

		// Use the filter query provider if one is set
		if (getFilterQueryProvider() != null)
			// So constraint is whatever the user typed
			cursor = getFilterQueryProvider().runQuery(constraint);
		else {
			// CursorAdapter needs the _ID column; the rest feed the views and convertToString.
			String[] projection = new String[] { Phone._ID,
					Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.LABEL };
			StringBuilder constraint_buffer = null;
			String[] arguments = null;

			if (constraint != null) {
				constraint_buffer = new StringBuilder();
				// GLOB is case-sensitive, so the stored name and the pattern are both upper-cased.
				constraint_buffer.append(Phone.DISPLAY_NAME + " IS NOT NULL AND "
						+ Phone.NUMBER + " IS NOT NULL AND ");
				constraint_buffer.append("UPPER(");
				constraint_buffer.append(Phone.DISPLAY_NAME);
				constraint_buffer.append(") GLOB ?");
				arguments = new String[1];
				// Each run of spaces becomes a wildcard. Example: "jo  sm" becomes "*JO*SM*",
				// which matches "JOAN SMITH".
				arguments[0] = "*"
						+ constraint.toString().toUpperCase()
								.replaceAll(" +", "*") + "*";
			}

			// Results are sorted by upper-cased name so case does not split the order.
			cursor = new ContactCursor(m_Content.query(Phone.CONTENT_URI,
					projection, constraint_buffer == null ? null
							: constraint_buffer.toString(), arguments, "UPPER(" + Phone.DISPLAY_NAME + ") ASC"));

			// Names are searched first. Numbers are searched only when no name matched a typed text,
			// and the synthetic row is offered only when both searches came back empty.
			if (cursor.getCount() == 0 && constraint != null) {
				// No name matched, so search the numbers instead
				constraint_buffer = new StringBuilder();
				constraint_buffer.append(Phone.DISPLAY_NAME + " IS NOT NULL AND "
						+ Phone.NUMBER + " IS NOT NULL AND ");
				constraint_buffer.append("UPPER(");
				// Spaces are stripped from the stored number and from the typed text. Example:
				// "555 12" becomes "*55512*", which matches "555 1234".
				constraint_buffer.append("REPLACE(");
				constraint_buffer.append(Phone.NUMBER);
				constraint_buffer.append(", \" \", \"\"))");
				constraint_buffer.append(" GLOB ?");
				arguments = new String[1];
				arguments[0] = "*"
						+ constraint.toString().replaceAll(" ", "")
								.toUpperCase() + "*";

				// The empty name result is closed before it is replaced.
				cursor.close();
				cursor = new ContactCursor(m_Content.query(Phone.CONTENT_URI,
						projection, constraint_buffer == null ? null
								: constraint_buffer.toString(), arguments, "UPPER(" + Phone.DISPLAY_NAME + ") ASC"));
				
				// Setting the extra makes getCount report 1, so the list shows the converted
				// entry.
				if (cursor.getCount() == 0) {
					// If nothing matches, offer the typed text converted to a number
					((ContactCursor) cursor).setExtra(constraint.toString());
				}
			}

			// The key is stored even on the fake row, but the view methods skip bolding when
			// hasExtra is true.
			if (cursor != null) {
				if (constraint != null) {
					((ContactCursor) cursor).setKey(constraint.toString());
				}
				// Positions the cursor on its first row, or on the fake row if one was set.
				cursor.moveToFirst();
			}
		}
		return cursor;
	}

	// Maps a phone type to its display label
	private String getType(int idx, String custom) {
		// Maps each listed phone type to a label in parentheses. TYPE_CUSTOM wraps the cursor's
		// own label, and any other value gives null.
		String type = null;
		switch (idx) {
		case Phone.TYPE_CUSTOM:
			type = "(" + custom + ")";
			break;
		case Phone.TYPE_HOME:
			type = "(Home)";
			break;
		case Phone.TYPE_MOBILE:
			type = "(Mobile)";
			break;
		case Phone.TYPE_WORK:
			type = "(Work)";
			break;
		case Phone.TYPE_FAX_WORK:
			type = "(Fax, work)";
			break;
		case Phone.TYPE_FAX_HOME:
			type = "(Fax, home)";
			break;
		case Phone.TYPE_PAGER:
			type = "(Pager)";
			break;
		case Phone.TYPE_OTHER:
			type = "(Other)";
			break;
		case Phone.TYPE_CALLBACK:
			type = "(Callback)";
			break;
		case Phone.TYPE_CAR:
			type = "(Car)";
			break;
		case Phone.TYPE_COMPANY_MAIN:
			type = "(Main, company)";
			break;
		case Phone.TYPE_ISDN:
			type = "(ISDN)";
			break;
		case Phone.TYPE_MAIN:
			type = "(Main)";
			break;
		case Phone.TYPE_OTHER_FAX:
			type = "(Fax, other)";
			break;
		case Phone.TYPE_RADIO:
			type = "(Radio)";
			break;
		case Phone.TYPE_TELEX:
			type = "(Telex)";
			break;
		case Phone.TYPE_TTY_TDD:
			type = "(TTY TDD)";
			break;
		case Phone.TYPE_WORK_MOBILE:
			type = "(Mobile, work)";
			break;
		case Phone.TYPE_WORK_PAGER:
			type = "(Pager, work)";
			break;
		case Phone.TYPE_ASSISTANT:
			type = "(Assistant)";
			break;
		case Phone.TYPE_MMS:
			type = "(MMS)";
			break;
		default:
			type = null;
			break;
		}
		return type;
	}

}
