/*
 * Builds or reuses a view holder for a card list row. When the recycled view already carries a
 * MyCardListItemHolder as its tag, that holder is returned untouched. Otherwise a fresh row is
 * inflated, its child views are looked up once into a new holder, and the holder is stored as the
 * row's tag so later calls skip the lookups. Callers take the row from holder.view, because a
 * newly inflated view reaches them no other way.
 */
package com.raltavel.data;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltavel.activity.R;

public class UIHelper {

    static MyCardListItemHolder getMyCardListItemHolder( View convertView, LayoutInflater inflater, View.OnClickListener clickListener )
    {
        MyCardListItemHolder holder = null;

        if( convertView != null
                && convertView.getTag() != null
                && convertView.getTag() instanceof MyCardListItemHolder)
            holder = (MyCardListItemHolder) convertView.getTag();
        else
        {
            convertView = inflater.inflate(R.layout.my_card_list_element, null);
            holder = new MyCardListItemHolder();
            
            holder.imageViewCardImage = ((ImageView)convertView.findViewById(R.id.iamgeViewCardImage));
            holder.textViewCardName = ((TextView)convertView.findViewById(R.id.textViewCardName));
            holder.textViewUserName = ((TextView)convertView.findViewById(R.id.textViewUserName));
            holder.textViewMail = ((TextView)convertView.findViewById(R.id.textViewMail));
            holder.textViewPhone = ((TextView)convertView.findViewById(R.id.textViewPhone));
            holder.relativeLayoutSlideEdit = ((RelativeLayout)convertView.findViewById(R.id.relativeLayoutSlideEdit));
            holder.relativeLayoutSlideDelete = ((RelativeLayout)convertView.findViewById(R.id.relativeLayoutSlideDelete));
            holder.relativeLayoutSlideShare = ((RelativeLayout)convertView.findViewById(R.id.relativeLayoutSlideShare));
           

            convertView.setTag(holder);
            holder.view = convertView;
            // The listener and clickable flag are set only on newly inflated rows; a reused row
            // keeps the listener it got when first created.
            convertView.setOnClickListener(clickListener);
            convertView.setClickable(true);
        }

        return holder;
    }
    
    /**
     * Plain field bag filled once per inflated row; view points back to the row the fields belong
     * to.
     */
    public static class MyCardListItemHolder
    {
    	public ImageView imageViewCardImage;
    	public TextView textViewCardName;
    	public TextView textViewUserName;
    	public TextView textViewMail;
    	public TextView textViewPhone;
    	public RelativeLayout relativeLayoutSlideEdit;
    	public RelativeLayout relativeLayoutSlideDelete;
    	public RelativeLayout relativeLayoutSlideShare;
        public View view;
    }

}
