/*
 * Binds a list of Order objects to list rows, optionally one page at a time. Paging uses the
 * shared C.displayOrderCount as page size (0 or less turns it off) and C.orderOffset as page
 * index: getCount reports the current page's size, while getItemId and getView map a row position
 * to the list index offset * size + position. getView reuses rows through a ViewHolder kept on the
 * row's tag and fills each row from its order. Only the row whose id matches C.selectedOrderId
 * shows a confirmation panel. Its cancel button clears that selection and redraws, and its confirm
 * button gets the caller's listener plus the order id as a tag.
 */
package com.dranodex.hktaxidriver;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class OrderAdapter extends ArrayAdapter<Order>
{
    /**
     * Static, so each new adapter's constructor replaces the inflater shared by every instance.
     */
    private static LayoutInflater inflater = null;
    /**
     * Attached to each row's confirm button; getView tags that button with the selected order's
     * id.
     */
    private View.OnClickListener pickOrderListener;

    /**
     * Caches a row's child views on the row's tag, so a recycled row is rebound without calling
     * findViewById again.
     */
    static class ViewHolder
    {
        public LinearLayout holder;
        public TextView startPt;
        public TextView interPt;
        public TextView endPt;
        public TextView  addReq;
        public LinearLayout confirmationHolder;
        public TextView tips;
        public TextView credit;
        public TextView distance;
        public TextView cancel;
        public TextView confirm;
        public FrameLayout creditHolder;
        public TextView epayment;
    }

    /**
     * Layout id for rows that have an order; rows with no order use a separate placeholder layout
     * instead.
     */
    private int resource;
    /**
     * Pixel text sizes as inflated from the layout, captured again on each inflation and shared by
     * all rows. getView scales from these, not from a view's current size, so rebinding a recycled
     * row never compounds the scaling.
     */
    private float startPtOriginalSize;
    private float endPtOriginalSize;
    private float addReqOriginalSize;
    private float distanceOriginalSize;
    private float creditOriginalSize;
    private float tipsOriginalSize;

    public OrderAdapter(Context context, int layoutId, List<Order> objects, View.OnClickListener pickOrderListener)
    {
        super(context, layoutId, objects);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resource = layoutId;
        this.pickOrderListener = pickOrderListener;
    }

    @Override
    public long getItemId(int position)
    {
        // Stays -1 when the index is out of range or the lookup throws for any other reason.
        long id = -1;
        try
        {
            // When paging is on, positions are relative to the current page
            if (C.displayOrderCount > 0)
                id = getItem(C.orderOffset * C.displayOrderCount + position).id.longValue();
            else
                id = getItem(position).id.longValue();
        }
        catch (Exception e)
        {
        }

        return id;
    }

    @Override
    public int getCount()
    {
        // Worked example with 23 orders and page size 10: pages 0 and 1 give 10, page 2 gives 23 %
        // 10 = 3. A list no longer than one page is counted whole, whatever the offset. Any
        // exception leaves the count at 0.
        int count = 0;
        try
        {
            // When paging is on, only the orders of the current page are counted
            if (C.displayOrderCount > 0 && super.getCount() > C.displayOrderCount)
                if ((C.orderOffset + 1) * C.displayOrderCount > super.getCount())
                    count = super.getCount() % C.displayOrderCount;
                else
                    count = C.displayOrderCount;
            else
                count = super.getCount();
        }
        catch (Exception e)
        {
        }

        return count;
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent)
    {
        ViewHolder holder;
        Order data = null;

        // The tag check also catches a recycled placeholder row, which this method returns with no
        // tag set, so such a row is replaced by a fresh inflation.
        if (rowView == null || rowView.getTag() == null)
        {
            rowView = inflater.inflate(resource, null);
            holder = new ViewHolder();
            holder.holder = (LinearLayout) rowView.findViewById(R.id.takeorder_holder);
            holder.startPt = (TextView) rowView.findViewById(R.id.takeorder_startPt);
            holder.endPt = (TextView) rowView.findViewById(R.id.takeorder_endPt);
            holder.addReq = (TextView) rowView.findViewById(R.id.takeorder_addReq);
            holder.distance = (TextView) rowView.findViewById(R.id.takeorder_distance);
            holder.confirmationHolder = (LinearLayout) rowView.findViewById(R.id.takeorder_confirmation);
            holder.tips = (TextView) rowView.findViewById(R.id.takeorder_tips);
            holder.credit = (TextView) rowView.findViewById(R.id.takeorder_credit);
            holder.cancel = (TextView) rowView.findViewById(R.id.takeorder_cancel);
            holder.confirm = (TextView) rowView.findViewById(R.id.takeorder_confirm);
            holder.creditHolder = (FrameLayout) rowView.findViewById(R.id.takeorder_credit_holder);
            holder.epayment = (TextView) rowView.findViewById(R.id.takeorder_epayment);

            // Read from freshly inflated views before any scaling is applied, so these hold the
            // layout's own sizes.
            startPtOriginalSize = holder.startPt.getTextSize();
            endPtOriginalSize = holder.endPt.getTextSize();
            addReqOriginalSize = holder.addReq.getTextSize();
            distanceOriginalSize = holder.distance.getTextSize();
            tipsOriginalSize = holder.tips.getTextSize();
            creditOriginalSize = holder.credit.getTextSize();

            // Setting the selection to -1 and calling notifyDataSetChanged makes getView run
            // again, which hides the panel on every row whose id differs from -1.
            holder.cancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    C.selectedOrderId = -1;
                    notifyDataSetChanged();
                }
            });

            // One listener object serves every row; the order is told apart by the tag set on this
            // button further down.
            holder.confirm.setOnClickListener(pickOrderListener);
            rowView.setTag(holder);
        }
        else
            holder = (ViewHolder) rowView.getTag();

        try
        {
            // The unpaged lookup runs first. With paging on it is replaced by the item at offset *
            // size + position; for example page 2, size 10, position 3 gives index 23.
            data = getItem(position);
            if (C.displayOrderCount > 0)
                data = getItem(C.orderOffset * C.displayOrderCount + position);
        }
        catch (IndexOutOfBoundsException e)
        {
        }
        catch (Exception e)
        {
        }

        // With no order, a placeholder row is returned in place of the holder's row, and the
        // holder's views are left untouched.
        if (data == null)
        {
            rowView = inflater.inflate(R.layout.row_null, null);
        }
        else
        {
            holder.startPt.setText(data.fromLocation.displayName);
            // Demo orders get a fixed suffix here and on the requirement line below.
            if (data.isDemo)
                holder.endPt.setText(data.toLocation.displayName + "(試用)");
            else
                holder.endPt.setText(data.toLocation.displayName);

            // A fixed prefix label is stripped from the distance text. An empty result hides the
            // view with INVISIBLE, which, unlike GONE, keeps its space in the row.
            if (data.distanceText != null)
                holder.distance.setText(data.distanceText.replace("距離起點 ：",""));
            else
                holder.distance.setText("");

            if (holder.distance.getText().toString().equals(""))
                holder.distance.setVisibility(View.INVISIBLE);
            else
                holder.distance.setVisibility(View.VISIBLE);

            // Positive credits get an explicit plus sign: 5 shows as +5, while 0 and -3 show as 0
            // and -3.
            if (data.credit > 0)
                holder.credit.setText("+"+Integer.toString(data.credit));
            else
                holder.credit.setText(Integer.toString(data.credit));

            // Shown according to the global C.enableCredit flag, not per order.
            if (C.enableCredit)
                holder.creditHolder.setVisibility(View.VISIBLE);
            else
                holder.creditHolder.setVisibility(View.GONE);

            // This view doubles as the bottom-left corner badge: a non-empty leftBottomCornerText
            // below overwrites the e-payment label and shows the badge, even on orders that are
            // not e-payment.
            if (data.isEpayment)
            {
                holder.epayment.setText("電子收款");
                holder.epayment.setCompoundDrawablesWithIntrinsicBounds(R.drawable.epayment_icon, 0, 0, 0);
                holder.epayment.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.epayment.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                holder.epayment.setVisibility(View.GONE);
            }

            if (!data.leftBottomCornerText.equalsIgnoreCase(""))
            {
                holder.epayment.setText(data.leftBottomCornerText);
                holder.epayment.setVisibility(View.VISIBLE);
            }

            // Color.parseColor throws on an unparseable string, and a null colour string throws
            // here too; both fall back to the same default as an empty string.
            try
            {
                if (!data.leftBottomCornerBgColor.equalsIgnoreCase(""))
                    holder.epayment.setBackgroundColor(Color.parseColor(data.leftBottomCornerBgColor));
                else
                    holder.epayment.setBackgroundColor(Color.parseColor("#215AA9"));
            }
            catch (Exception e)
            {
                holder.epayment.setBackgroundColor(Color.parseColor("#215AA9"));
            }

            try
            {
                if (!data.leftBottomCornerTextColor.equalsIgnoreCase(""))
                    holder.epayment.setTextColor(Color.parseColor(data.leftBottomCornerTextColor));
                else
                    holder.epayment.setTextColor(Color.parseColor("#ffffff"));
            }
            catch (Exception e)
            {
                holder.epayment.setTextColor(Color.parseColor("#ffffff"));
            }

            // The tips view likewise doubles as the bottom-right corner badge, overwritten below
            // when rightBottomCornerText is non-empty.
            if (data.extraTips > 0)
            {
                holder.tips.setText("小費$" + Integer.toString(data.extraTips));
                holder.tips.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.tips.setVisibility(View.GONE);
            }

            if (!data.rightBottomCornerText.equalsIgnoreCase(""))
            {
                holder.tips.setText(data.rightBottomCornerText);
                holder.tips.setVisibility(View.VISIBLE);
            }

            try
            {
                if (!data.rightBottomCornerBgColor.equalsIgnoreCase(""))
                    holder.tips.setBackgroundColor(Color.parseColor(data.rightBottomCornerBgColor));
                else
                    holder.tips.setBackgroundColor(Color.parseColor("#cdb974"));
            }
            catch (Exception e)
            {
                holder.tips.setBackgroundColor(Color.parseColor("#cdb974"));
            }

            try
            {
                if (!data.rightBottomCornerTextColor.equalsIgnoreCase(""))
                    holder.tips.setTextColor(Color.parseColor(data.rightBottomCornerTextColor));
                else
                    holder.tips.setTextColor(Color.parseColor("#333333"));
            }
            catch (Exception e)
            {
                holder.tips.setTextColor(Color.parseColor("#333333"));
            }

            // Joins the non-empty requirement fields in a fixed order, each followed by one space.
            String addReq = "";

            if (!TextUtils.isEmpty(data.tunnel))
                addReq += data.tunnel + " ";
            if (!TextUtils.isEmpty(data.reservationText))
                addReq += data.reservationText + " ";
            if (!TextUtils.isEmpty(data.specialRequest))
                addReq += data.specialRequest + " ";
            if (!TextUtils.isEmpty(data.specialRequestText))
                addReq += data.specialRequestText + " ";
            if (!TextUtils.isEmpty(data.additionalPriceText))
                addReq += data.additionalPriceText + " ";

            // The tip has its own badge, so its phrase is cut from the joined text. Only the
            // phrase with this exact amount is removed: with extraTips 20, a phrase carrying 30
            // stays. replaceAll treats the built phrase as a regular expression.
            if (data.extraTips > 0)
                addReq = addReq.replaceAll("額外小費" + Integer.toString(data.extraTips) + "元", "");

            if (data.isDemo)
                holder.addReq.setText(addReq + "(歡迎試接)");
            else
                holder.addReq.setText(addReq);

            // The confirm button's tag is set only on the selected row, which is the one row whose
            // panel is visible.
            if(data.id != C.selectedOrderId)
                holder.confirmationHolder.setVisibility(View.GONE);
            else
            {
                holder.confirmationHolder.setVisibility(View.VISIBLE);
                holder.confirm.setTag(data.id);
            }

            // A percentage read on every bind. With 20, a 30px original becomes 30 * 1.2 = 36px;
            // with -10 it becomes 27px. Dividing by 100f keeps the fraction that integer division
            // would drop.
            int fontSizeAdjustment = C.settings.getInt("fontSizeAdjustment", 0);
            holder.startPt.setTextSize(TypedValue.COMPLEX_UNIT_PX, startPtOriginalSize * (1+fontSizeAdjustment/100f));
            holder.endPt.setTextSize(TypedValue.COMPLEX_UNIT_PX, endPtOriginalSize * (1+fontSizeAdjustment/100f));
            holder.addReq.setTextSize(TypedValue.COMPLEX_UNIT_PX, addReqOriginalSize * (1+fontSizeAdjustment/100f));
            holder.distance.setTextSize(TypedValue.COMPLEX_UNIT_PX, distanceOriginalSize * (1+fontSizeAdjustment/100f));
            holder.tips.setTextSize(TypedValue.COMPLEX_UNIT_PX, tipsOriginalSize * (1+fontSizeAdjustment/100f));
            holder.credit.setTextSize(TypedValue.COMPLEX_UNIT_PX, creditOriginalSize * (1+fontSizeAdjustment/100f));
        }

        return rowView;
    }
}
