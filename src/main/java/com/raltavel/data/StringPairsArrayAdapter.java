/*
 * Shows a list of tag/value pairs as contact fields. Rows whose tag is a section tag are drawn as
 * section headers, and the rest as checkable data rows. The adapter keeps no check state of its
 * own; it lives in the attached ListView. Row clicks and checkbox clicks both write that state
 * through onItemCheckChanged, which then notifies the Delegate. For unpaid users each click first
 * counts the checked rows and may undo the new check and fire the unpaid callback instead.
 * attachToListView must run before rows are drawn, since getView and both click paths read
 * mListView.
 */
package com.raltavel.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavel.activity.R;
import com.raltavel.util.VCardKeys;

import java.util.ArrayList;

public class StringPairsArrayAdapter extends BaseAdapter implements ListAdapter {

	/**
	 * Receives each accepted check change with its list position, and a separate signal when an
	 * unpaid user's check is refused.
	 */
	public interface Delegate {
		public void onItemCheckChanged(StringPairsArrayAdapter sender, int position);
		public void onItemCheckChangedUnpaid();
	}
	
	private final ArrayList<ParcelablePair> mDataSet;
	private final Context mContext;
	private final boolean mPaid;
	private final boolean mIsEditable;
	/**
	 * Checked-row total written by the click handlers just before they compare it with the limit.
	 */
	private int count;
	private ListView mListView;
	private Delegate mDelegate;
	
	public StringPairsArrayAdapter(Context context, int layout, ArrayList<ParcelablePair> dataList, boolean paid,boolean editable) {
		mDataSet = dataList;
		mContext = context;
		mPaid=paid;
		count=0;
		mIsEditable=editable;
	}

	/**
	 * Used to call back when item is clicked, this can be row itself
	 * or the checkbox only.
	 */
	public void setDelegate(Delegate delegate) {
		mDelegate = delegate;
	}

	
	/** Associate a listView with this adapter. */
	public void attachToListView(ListView listView) {
		mListView = listView;
		// For unpaid users, when the clicked row is checked and more than four rows of the whole
		// list are checked, the check is undone in the list and the unpaid callback fires; with
		// four or fewer the current state is passed on unchanged.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1,
					int position, long arg3) {
				// Unpaid users may only check a limited number of items
				if(!mPaid){
					// check how many are checked
					count = getCheckedCount();
					if(mListView.isItemChecked(position))
					{
						if(count <= 4){
							onItemCheckChanged(position, mListView.isItemChecked(position));
						}
						else if(mListView.isItemChecked(position)){
								onItemCheckChanged(position, !mListView.isItemChecked(position));
								onItemCheckChangedUnpaid();
						}	
					}
					else{
						if(count <= 4){
							onItemCheckChanged(position, mListView.isItemChecked(position));
						}
						else if(mListView.isItemChecked(position)){
							onItemCheckChanged(position, !mListView.isItemChecked(position));
							onItemCheckChangedUnpaid();
						}	
					}

				}
				else{
					onItemCheckChanged(position, mListView.isItemChecked(position));
				}
				
			}
		});
		mListView.setAdapter(this);
	}
	
	@Override
	public int getCount() {
		// A null or empty data set still reports one row, so getView can return a single hidden
		// placeholder.
		return ((mDataSet != null) && !mDataSet.isEmpty() ) ?	mDataSet.size() : 1;
	}

	@Override
	public Object getItem(int position) {
		// Tag, value and position are joined into one string, so equal pairs at different
		// positions give different items; there is no item without data.
		return (mDataSet != null && !mDataSet.isEmpty() ) ? mDataSet.get(position).first+mDataSet.get(position).second+position : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are the hash of that string, e.g. tag "A", value "b" at position 3 hashes "Ab3"; the
		// placeholder row gets 0.
		return (mDataSet != null && !mDataSet.isEmpty() ) ? getItem(position).hashCode() : 0;
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = null;

		if (mDataSet != null && !mDataSet.isEmpty()){
			if(convertView == null) {
				LayoutInflater vi = (LayoutInflater)this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.contact_data_list_item, null);
			}
			else {
				v = convertView;
			}
			
			v.setVisibility(View.VISIBLE);

			// Section rows are those whose tag is in VCardKeys.sSectionTagsList; they hide tag,
			// data and checkbox and show the title and separator instead.
			final boolean isSectionTag = VCardKeys.sSectionTagsList.contains(mDataSet.get(position).first);
			
			adjustViewsVisibility(v, isSectionTag);
			
			v.setFocusable(isSectionTag);
			v.setEnabled(mIsEditable);
			
			final TextView fieldTag = (TextView) v.findViewById(R.id.field_tag);
			final TextView fieldData = (TextView) v.findViewById(R.id.field_data);
			final TextView sectionTitle = (TextView) v.findViewById(R.id.section_title);
			final  CheckedTextView listCheckBox = (CheckedTextView) v.findViewById(R.id.item_checkbox); 
			if(!mIsEditable) listCheckBox.setVisibility(View.GONE);
			
			
			// Check state is kept in list coordinates, so the adapter position is shifted by the
			// header count; checked rows get the highlight colours, unchecked ones the disabled
			// greys.
			if(mListView.isItemChecked(mListView.getHeaderViewsCount()+ position))
		    {
				 fieldData.setTextColor(mContext.getResources().getColor(R.color.widget_colour_shadow_profile));
				 fieldTag.setTextColor(mContext.getResources().getColor(com.actionbarsherlock.R.color.abs__primary_text_holo_light));
		    }
			 else
			 {
		        fieldData.setTextColor(mContext.getResources().getColor(com.actionbarsherlock.R.color.abs__bright_foreground_disabled_holo_light));  
		        fieldTag.setTextColor(mContext.getResources().getColor(com.actionbarsherlock.R.color.abs__bright_foreground_disabled_holo_light));  
				 
			 }
			final int itemPosition = position + mListView.getHeaderViewsCount();
			
			fieldTag.setText(VCardKeys.sTagToPropertyName.get(mDataSet.get(position).first));
			
			// A field whose display name is "Notes", in any case, shows only its value.
			if(fieldTag.getText().toString().equalsIgnoreCase("Notes")){
				fieldTag.setVisibility(View.GONE);
			}
			
			fieldData.setText(mDataSet.get(position).second);
			sectionTitle.setText(VCardKeys.sTagToPropertyName.get(mDataSet.get(position).first));
			// The listener is replaced on each bind, so a recycled view reports the position it
			// now shows.
			listCheckBox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final CheckedTextView ctv = (CheckedTextView) v;
					ctv.toggle();
					
					// Unpaid users may only check a limited number of items
					if(!mPaid){
						// check how many are checked
						count = getCheckedCount();
						if(ctv.isChecked())
						{
							if(count < 4){
								onItemCheckChanged(itemPosition, ctv.isChecked());
							}
							else if(ctv.isChecked()){
									onItemCheckChanged(itemPosition, !ctv.isChecked());
									onItemCheckChangedUnpaid();
							}	
						}
						else{
							if(count <= 4){
								onItemCheckChanged(itemPosition, ctv.isChecked());
							}
							else if(ctv.isChecked()){
								onItemCheckChanged(itemPosition, !ctv.isChecked());
								onItemCheckChangedUnpaid();
							}	
						}

					}
					else{
						onItemCheckChanged(itemPosition, ctv.isChecked());
					}
					
					
				}
			});
			
		   
			
		}
		else {
			// Placeholder for a missing or empty data set, inflated fresh on each call and hidden.
			LayoutInflater vi = (LayoutInflater)this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.contact_data_list_item, null);
			v.setVisibility(View.GONE);
		}

		return v;
	}

	
	@Override
	public boolean isEnabled(int position) {
		// Every row, section headers included, is enabled exactly when the adapter was built as
		// editable.
		return mIsEditable;
	}

	private void onItemCheckChanged(int position, boolean isChecked)
	{
		// The list is updated before the delegate is told, so the delegate can read the new state
		// back from it.
		mListView.setItemChecked(position, isChecked);

		if(mDelegate != null) {
			mDelegate.onItemCheckChanged(this, position);
		}
	}
	
	private void onItemCheckChangedUnpaid()
	{
		
		if(mDelegate != null) {
			mDelegate.onItemCheckChangedUnpaid();
		}
	}
	
    private int getCheckedCount()
	{
        	int nCount =0;
           	// Counts over the list's own count, which includes header and footer views, not over
           	// the data set.
           	for (int i = 0; i < mListView.getCount(); i++) {
        		if(mListView.isItemChecked(i))
        			nCount++;
			}
		return nCount;
	}

	private void adjustViewsVisibility(View listItem, boolean isCategory) {
		// Example: isCategory true makes the data views GONE and the section views VISIBLE.
		final int dataViewsVisibility = isCategory ? View.GONE : View.VISIBLE;
		final int sectionViewsVisibility = !isCategory ? View.GONE : View.VISIBLE;

		listItem.findViewById(R.id.field_tag).setVisibility(dataViewsVisibility);
		listItem.findViewById(R.id.field_data).setVisibility(dataViewsVisibility);
		listItem.findViewById(R.id.item_checkbox).setVisibility(dataViewsVisibility);
		
		listItem.findViewById(R.id.section_title).setVisibility(sectionViewsVisibility);
		listItem.findViewById(R.id.section_separator).setVisibility(sectionViewsVisibility);
	}

}
