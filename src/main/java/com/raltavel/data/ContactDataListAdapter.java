/*
 * Binds a cursor of contact property rows, which have "tag" and "value" columns, to a list with
 * checkable rows; a row with a negative item id is shown as a section header instead. Every check
 * change goes through checkOrganizationAndJobCount. It looks up the row's tag in the database and
 * lets at most one job title row and one organization row be checked at a time. In unpaid mode the
 * total number of checked rows is capped by Constants.PAID_COUNT as well. Accepted changes,
 * rejected ones and limit hits are reported to an optional Delegate. attachToListView must run
 * before the list asks for views, because getView and the check logic read mListView.
 */
package com.raltavel.data;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavel.activity.R;
import com.raltavel.util.DateHelper;
import com.raltavel.util.RelativeLayoutCheckable;
import com.raltavel.util.VCardKeys;

public class ContactDataListAdapter extends SimpleCursorAdapter {

    private final Context mContext;
    /**
     * The checked total from the most recent getCheckedCount scan, refreshed before each
     * unpaid-limit test.
     */
    private int mCount;
    /**
     * These counts of checked job title and organization rows start at zero unless
     * setOrganizationItemsCount seeds them.
     */
    private int jobTitleCount;
    private int organizationNameCount;

    private final boolean mPaid;
    private ListView mListView;
    /**
     * Reassigned for each row in getView, so they only ever refer to the row drawn last.
     */
    private TextView mTvData;
    private TextView mTvTag;
    private boolean mIsEditable;
    private Delegate mDelegate;
    private Context context;

    public ContactDataListAdapter(Context context, int layout, Cursor c,
            String[] from, int[] to, int flags, boolean paid, boolean isEditable) {
        super(context, layout, c, from, to, flags);
        mContext = context;
        mPaid = paid;
        mCount = 0;
        mIsEditable = isEditable;
        this.context=context;
    }
    
    /**
     * The values should match the rows already checked. If they are seeded with 0 while a job
     * title is checked, a second job title is accepted, because the test is count < 1.
     */
    public void setOrganizationItemsCount(int jobCount, int organizationCount){
    	this.jobTitleCount=jobCount;
    	this.organizationNameCount=organizationCount;
    }
    
    public int getJobTitleCount(){
    	return jobTitleCount;
    }
    
    public int getOrganizationNameCount(){
    	return organizationNameCount;
    }
    
    public void setDelegate(Delegate delegate) {
        this.mDelegate = delegate;
    }

	public void attachToListView(ListView listView) {
		mListView = listView;
		// In unpaid mode a newly checked row is kept only while the checked total is at most
		// PAID_COUNT. For example, with a limit of 4, a count of 5 reverts the row to unchecked
		// and calls onItemCheckChangedUnpaid. Unchecking always goes through the tag rules so the
		// job title and organization counts drop.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (!mPaid) {
					mCount = getCheckedCount();
					if (mListView.isItemChecked(position)) {
						if (mCount <= Constants.PAID_COUNT) {
							checkOrganizationAndJobCount(position, mListView.isItemChecked(position));
						}
						else if (mListView.isItemChecked(position)) {
							onItemCheckChanged(position, false);
							onItemCheckChangedUnpaid();
						}
					} else {
						checkOrganizationAndJobCount(position, mListView.isItemChecked(position));
					}
				} else {
					checkOrganizationAndJobCount(position, mListView.isItemChecked(position));
				}
			}
		});
		// Runs after the listener and mListView are set, so both exist before the list first calls
		// getView.
		mListView.setAdapter(this);
	}

	@Override
    public boolean isEnabled(int position) {
        return mIsEditable;
    }
    
    
    /**
     * Used to count and limit fields with tag vc_04_organisation ( Company ) and vc_05_job_title ( Job title)
     */
    public void checkOrganizationAndJobCount(int position,final boolean isChecked){
    	 // The row's item id is the property value id used to look up its tag. This lookup runs
    	 // against the database on every check change.
    	 long i=mListView.getItemIdAtPosition(position);
    	 
    	 DBAdapter dbAdapter=DBAdapter.getDbAdapter(context.getApplicationContext());
    	 Cursor c= dbAdapter.fetchTypeForPropertyValueId(i);
    	 
    	while (c.moveToNext()) {
 			String tag=c.getString(c.getColumnIndex("tag"));
 			
 			// A job title row can be checked only while none is checked, so the count moves
 			// between 0 and 1. For example, with the count at 1, checking a second row reverts it
 			// to unchecked and calls organizationSelectionConstraint.
 			if(tag.equals("vc_05_job_title")){
 				//If item is unchecked then remove one from jobTitle count
 				if(!isChecked){
 					jobTitleCount--;
 					onItemCheckChanged(position, false);
 				}
 				//Check if jobTitle count is less than one, if its less then we can set this field to checked
 				else{
         			if(jobTitleCount<1){
         				jobTitleCount++;
        				onItemCheckChanged(position, true);
         			}else{
         				mListView.setItemChecked(position, false);
        				onItemCheckChangedOrganizationConstraint();
         			}
         			
         		}
  			}else if(tag.equals("vc_04_organization")){
        		//If item is unchecked then remove one from organization count
  				if(!isChecked){
  					organizationNameCount--;
  					onItemCheckChanged(position, false);
  				}else{
 	        		if(organizationNameCount<1){
 	        			organizationNameCount++;
 	        			onItemCheckChanged(position, true);
 	        		}else{
 	        			mListView.setItemChecked(position, false);
 	        			onItemCheckChangedOrganizationConstraint();
 	        		}
 	        		
  				}
 			}else{
 				// Rows with any other tag take the requested state unchanged.
 				onItemCheckChanged(position, isChecked);
 			}
 			
 		}
    	c.close();
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Cursor cursor = getCursor();
        View listItem = null;
        // If the cursor cannot move to the position, the view comes from the superclass with no
        // section, colour or checkbox handling.
        if (cursor != null && cursor.moveToPosition(position)) {
            if (convertView != null) {
                listItem = (RelativeLayoutCheckable) convertView;
            }
            if (listItem == null) {
                listItem = (RelativeLayoutCheckable) newView(mContext, cursor, parent);
            }
            // mListView item ids count header views, so the header count is added. With one
            // header, adapter position 3 reads list position 4; a negative id there marks a
            // section row.
            boolean thisIsSection = mListView.getItemIdAtPosition(mListView.getHeaderViewsCount() + position) < 0;
            adjustViewsVisibility(listItem, thisIsSection);
            ((RelativeLayoutCheckable) listItem).setFocusable(thisIsSection);
            ((RelativeLayoutCheckable) listItem).setEnabled(mIsEditable);
            mTvData = (TextView) ((RelativeLayoutCheckable) listItem).findViewById(R.id.field_data);
            mTvTag = (TextView) ((RelativeLayoutCheckable) listItem).findViewById(R.id.field_tag);
            mTvData.setTextColor(mContext.getResources().getColor(R.color.widget_colour_shadow_profile));
            mTvTag.setTextColor(mContext.getResources().getColor(com.actionbarsherlock.R.color.abs__primary_text_holo_light));
            //is the item checked
            if (mListView.isItemChecked(mListView.getHeaderViewsCount() + position)) {
                mTvData.setTextColor(mContext.getResources().getColor(R.color.widget_colour_shadow_profile));
                mTvTag.setTextColor(mContext.getResources().getColor(com.actionbarsherlock.R.color.abs__primary_text_holo_light));
            } else {
                mTvData.setTextColor(mContext.getResources().getColor(com.actionbarsherlock.R.color.abs__bright_foreground_disabled_holo_light));
                mTvTag.setTextColor(mContext.getResources().getColor(com.actionbarsherlock.R.color.abs__bright_foreground_disabled_holo_light));
            }
            // Captured for the listener in ListView coordinates, including headers, to match
            // checkOrganizationAndJobCount.
            final int itemPosition = position + mListView.getHeaderViewsCount();
            ((RelativeLayoutCheckable) listItem).setOnCheckBoxClickedListener(new RelativeLayoutCheckable.OnCheckBoxClickedListener() {

                @Override
                public void onCheckBoxClicked(boolean isChecked) {
                    if (!mPaid) {
                        mCount = getCheckedCount();
                        if (isChecked) {
                            if (mCount < Constants.PAID_COUNT) {
                            	checkOrganizationAndJobCount(itemPosition, isChecked);
                            }
                            else if(isChecked){
                            	onItemCheckChanged(itemPosition, false);
                                onItemCheckChangedUnpaid();
                            }
                        } else {
                        	checkOrganizationAndJobCount(itemPosition, isChecked);
                        }
                    } else {
                    	checkOrganizationAndJobCount(itemPosition, isChecked);
                    }
                }
            });
            // The superclass bindView fills the from/to column views first, and the overrides
            // below then replace the tag label and date text.
            bindView(listItem, mContext, cursor);
        } else {
            listItem = super.getView(position, convertView, parent);
        }

        return listItem;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        TextView tv = (TextView) view.findViewById(R.id.field_tag);
        String vCardTag = cursor.getString(cursor.getColumnIndex("tag"));
        // Notes rows hide their tag label. When the view is reused, getView's
        // adjustViewsVisibility has already reset this visibility, so a recycled notes view shows
        // its label again.
        if (vCardTag.equals("vc_32_notes")) {
			tv.setVisibility(View.GONE);
		}
        else tv.setText(VCardKeys.sTagToPropertyName.get(vCardTag));
        // This runs after adjustViewsVisibility, so a read-only list hides checkboxes even on data
        // rows.
        if (!mIsEditable) {
            CheckedTextView cb = (CheckedTextView) view.findViewById(R.id.item_checkbox);
            cb.setVisibility(View.GONE);
        }
        // Set on every row, but visible only on section rows.
        TextView sectionTitleView = (TextView) view.findViewById(R.id.section_title);
        sectionTitleView.setText(VCardKeys.sTagToPropertyName.get(vCardTag));

		// These date tags are matched ignoring case, unlike the notes check above. The raw value
		// is replaced by the second element of the array that DateHelper.getFormattedDate returns.
		if (vCardTag.equalsIgnoreCase("vc_28_birthday")
				|| vCardTag.equalsIgnoreCase("vc_29_anniversary")
				|| vCardTag.equalsIgnoreCase("vc_30_other_event")) {
			tv = (TextView) view.findViewById(R.id.field_data);
			String value = cursor.getString(cursor
					.getColumnIndex("value"));

			String[] datum = DateHelper
					.getFormattedDate(context, value);

			tv.setText(datum[1]);
		}

    }

    /**
     * Scans every list position, headers included, so each unpaid-mode check costs one pass over
     * the list.
     */
    private int getCheckedCount() {
        int count = 0;
        for (int i = 0; i < mListView.getCount(); i++) {
            if (mListView.isItemChecked(i))
                count++;
        }
        return count;
    }

    /**
     * The state is set before the Delegate is called, so the Delegate reads the new state; with no
     * Delegate set, only the check state changes. This also runs for reverts to unchecked.
     */
    private void onItemCheckChanged(int position, boolean isChecked) {
        mListView.setItemChecked(position, isChecked);
        if (mDelegate != null)
            mDelegate.onItemCheckChanged(this, position);
    }

    private void onItemCheckChangedUnpaid() {
        if (mDelegate != null)
            mDelegate.onItemCheckChangedUnpaid();
    }
    
    private void onItemCheckChangedOrganizationConstraint(){
    	if (mDelegate!=null) {
    		mDelegate.organizationSelectionConstraint();
		}
    }

    public interface Delegate {
        void onItemCheckChanged(ContactDataListAdapter adapter, int position);

        void onItemCheckChangedUnpaid();
        
        /**
         * Called when a second job title or organization row is rejected.
         */
        void organizationSelectionConstraint();
    }

    /**
     * Both groups of views are set every time, so a recycled view switches correctly between the
     * section form and the data form.
     */
    private void adjustViewsVisibility(View listItem, boolean thisIsSection) {

        int dataViewsVisibility = thisIsSection ? View.GONE : View.VISIBLE;
        int sectionViewsVisibility = thisIsSection ? View.VISIBLE : View.GONE;

        listItem.findViewById(R.id.field_tag).setVisibility(dataViewsVisibility);
        listItem.findViewById(R.id.field_data).setVisibility(dataViewsVisibility);
        listItem.findViewById(R.id.item_checkbox).setVisibility(dataViewsVisibility);
        listItem.findViewById(R.id.section_title).setVisibility(sectionViewsVisibility);
        listItem.findViewById(R.id.section_separator).setVisibility(sectionViewsVisibility);
    }

}
