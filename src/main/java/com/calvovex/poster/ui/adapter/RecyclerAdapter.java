/*
 * Adapter for a feedback conversation list: each Feedback whose fromadmin is 0 is drawn with the
 * user layout and the user's avatar bitmap, and any other value with the admin layout and a fixed
 * admin image. Both bindings turn the created timestamp into a label: "刚刚" under a minute, minutes
 * under an hour, HH:mm or month and day under a day, month and day under 365 days, and a full date
 * beyond that. The list passed to the constructor is kept and changed in place by addContents,
 * which puts new items at the front, while resetUserHead swaps the avatar and redraws every row.
 */
package com.calvovex.poster.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvovex.poster.R;
import com.calvovex.poster.io.model.Feedback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    public static final String TAG = RecyclerAdapter.class.getSimpleName();
    private Context context;
    private List<Feedback> feedbacks;
    private Bitmap userHead;
    /**
     * Durations in milliseconds that serve as the thresholds for the time label.
     */
    private static long minuteMillis = 1000L * 60;
    private static long hourMillis = minuteMillis * 60;
    private static long dayMillis = hourMillis * 24;
    private static long secondMillis = 1000L;

    private static class ViewHolderUser extends RecyclerView.ViewHolder {
        public  ImageView imageView;
        public TextView textView;
        public TextView txtTime;
        public ViewHolderUser(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.photo);
            textView = (TextView) itemView.findViewById(R.id.content);
            txtTime = (TextView)itemView.findViewById(R.id.time);
        }
    }

    private static class ViewHolderAdmin extends RecyclerView.ViewHolder {
        public  ImageView imageView;
        public TextView textView;
        public TextView txtTime;
        public ViewHolderAdmin(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.photo);
            textView = (TextView) itemView.findViewById(R.id.content);
            txtTime = (TextView)itemView.findViewById(R.id.time);
        }
    }

    public RecyclerAdapter(Context context, List<Feedback> feedbacks, Bitmap userHead) {
        this.context = context;
        this.feedbacks = feedbacks;
        this.userHead = userHead;
    }

    /**
     * View type 0 is a user message and 1 an admin message; onCreateViewHolder uses the same
     * numbers to pick the layout.
     */
    @Override
    public int getItemViewType(int position) {
        Feedback feedback = feedbacks.get(position);
        int fromAdmin = feedback.getFromadmin();
        if (fromAdmin == 0){
            return  0;
        }else{
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType only returns 0 or 1, so one of the two cases below sets the holder.
        RecyclerView.ViewHolder ret = null;

        View view;
        switch (viewType){
            case 0:
                view = LayoutInflater.from(context).inflate(R.layout.item_feedback_user, parent, false);
                ret = new ViewHolderUser(view);
                break;
            case 1:
                view = LayoutInflater.from(context).inflate(R.layout.item_feedback_admin, parent, false);
                ret = new ViewHolderAdmin(view);
                break;
        }

        return ret;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolderUser) {
            ViewHolderUser holderUser = (ViewHolderUser) holder;
            String photo = feedbacks.get(position).getPhoto();
            if (photo.isEmpty()) {
                holderUser.imageView.setImageResource(R.drawable.user_photo);
            }
            // The avatar shown is the userHead bitmap whenever one is set, otherwise the default
            // user image.
            if (userHead != null) {
                holderUser.imageView.setImageBitmap(userHead);
            } else {
                holderUser.imageView.setImageResource(R.drawable.user_photo);
            }
            holderUser.textView.setText(feedbacks.get(position).getContent());

            long time = feedbacks.get(position).getCreated();
            long currentTime = System.currentTimeMillis();
            // Ages are measured against the current clock at bind time, so a label only changes
            // when its row is bound again.
            if (currentTime - time < minuteMillis) {
                holderUser.txtTime.setText("刚刚");
            }else if (currentTime - time < hourMillis) {
                // Under an hour the modulo steps leave the difference unchanged, so this yields
                // whole minutes: 150000 ms gives 2.
                long value = ((currentTime - time) % dayMillis % hourMillis) / minuteMillis;
                holderUser.txtTime.setText(value + "分钟前");
            } else if ((currentTime - time) < dayMillis) {
                // Within 24 hours, an equal day-of-month means the same day and shows HH:mm; for
                // example, 23:50 on the previous day, viewed at 08:00, differs in day and shows
                // month and day instead.
                SimpleDateFormat df = new SimpleDateFormat("dd", Locale.CHINA);
                String timeString;
                if(df.format(new Date(currentTime)).equals(df.format(new Date(time)))){
                    df = new SimpleDateFormat("HH:mm", Locale.CHINA);
                    timeString = df.format(new Date(time));
                }
                else{
                    df = new SimpleDateFormat("MM月dd日", Locale.CHINA);
                    timeString = df.format(new Date(time));
                }
                holderUser.txtTime.setText(timeString);
            }else if ((currentTime - time) < (dayMillis * 365L)) {
                SimpleDateFormat df = new SimpleDateFormat("MM月dd日", Locale.CHINA);
                String timeString = df.format(new Date(time));
                holderUser.txtTime.setText(timeString);
            }else {
                SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
                String timeString = df.format(new Date(time));
                holderUser.txtTime.setText(timeString);
            }
        }

        else if (holder instanceof ViewHolderAdmin) {
            ViewHolderAdmin holderAdmin = (ViewHolderAdmin) holder;

            holderAdmin.imageView.setImageResource(R.drawable.admin_photo);
            holderAdmin.textView.setText(feedbacks.get(position).getContent());

            long time = feedbacks.get(position).getCreated();
            long currentTime = System.currentTimeMillis();

            // Admin messages whose content starts with this fixed prefix show no time; the
            // remaining checks match the user branch.
            if (feedbacks.get(position).getContent().startsWith("亲爱的")) {
                holderAdmin.txtTime.setText("");
            }else if (currentTime - time < minuteMillis) {
                holderAdmin.txtTime.setText("刚刚");
            }else if (currentTime - time < hourMillis) {
                long value = ((currentTime - time) % dayMillis % hourMillis) / minuteMillis;
                holderAdmin.txtTime.setText(value + "分钟前");
            } else if ((currentTime - time) < dayMillis) {
                SimpleDateFormat df = new SimpleDateFormat("dd", Locale.CHINA);
                String timeString;
                if(df.format(new Date(currentTime)).equals(df.format(new Date(time)))){
                    df = new SimpleDateFormat("HH:mm", Locale.CHINA);
                    timeString = df.format(new Date(time));
                }
                else{
                    df = new SimpleDateFormat("MM月dd日", Locale.CHINA);
                    timeString = df.format(new Date(time));
                }
                holderAdmin.txtTime.setText(timeString);
            }else if ((currentTime - time) < (dayMillis * 365L)) {
                SimpleDateFormat df = new SimpleDateFormat("MM月dd日", Locale.CHINA);
                String timeString = df.format(new Date(time));
                holderAdmin.txtTime.setText(timeString);
            }else {
                SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
                String timeString = df.format(new Date(time));
                holderAdmin.txtTime.setText(timeString);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty here, but addContents and binding need a non-null list.
        int ret = 0;
        if (feedbacks != null) {
            ret = feedbacks.size();
        }
        return ret;
    }

    /**
     * New items go to the front, starting at index 0 and keeping their given order, and needClear
     * drops the old items first; for example, [c] plus [a, b] gives [a, b, c].
     */
    public void addContents(List<Feedback> feedbacks, boolean needClear){
        if (needClear){
            this.feedbacks.clear();
        }
        this.feedbacks.addAll(0, feedbacks);
        // A full refresh, so every visible row is bound again.
        notifyDataSetChanged();
    }

    public void resetUserHead(Bitmap userHead){
        // Redraws every row so that user rows pick up the new bitmap.
        this.userHead = userHead;
        notifyDataSetChanged();
    }
}
