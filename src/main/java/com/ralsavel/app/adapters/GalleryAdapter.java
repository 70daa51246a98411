/*
 * Builds list rows for Image items: each row has a bold black title, either a picture loaded with
 * Ion or an HTML snippet in a WebView, an optional grey caption and an optional tappable source
 * link. Items flagged as blurred are loaded through a StackBlurTransformation of radius 25 and
 * show a reveal button. Tapping the reveal button, or the blurred picture, reloads the picture
 * without blur and hides the button; a later tap on the picture opens FullscreenImageViewActivity.
 * Rows are recycled through ViewHolder, so getView sets the visibility of each optional view on
 * every bind instead of relying on the defaults from inflation.
 */
package com.ralsavel.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.ralsavel.app.FullscreenImageViewActivity;
import com.ralsavel.app.R;
import com.ralsavel.app.model.Image;
import com.ralsavel.app.utils.StackBlurTransformation;
import com.ralsavel.app.utils.TouchEffect;

import java.util.ArrayList;

public class GalleryAdapter extends ArrayAdapter<Image> {

    /**
     * getCount, getItem and getView read this list rather than ArrayAdapter's internal one, so
     * replacing it with setImages changes what the rows show.
     */
    private ArrayList<Image> images;
    private Context mContext;

    public GalleryAdapter(Context context, ArrayList<Image> images) {
        super(context, R.layout.item_gallery, images);
        this.images = images;
        mContext = context;
    }

    public void clearData() {
        // clear the data
        images.clear();
    }

    public void setImages(ArrayList<Image> images){
        this.images = images;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Image getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position is used as the id, so ids are not stable across data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;

        // A fresh row is inflated once and its child views are cached in the tag, so recycled rows
        // skip the findViewById calls.
        if(convertView == null){
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.item_gallery, parent, false);
            holder.title = (TextView) convertView.findViewById(R.id.titleTextView);
            holder.image = (ImageView) convertView.findViewById(R.id.imageView);
            holder.source = (TextView) convertView.findViewById(R.id.sourceTextView);
            holder.caption = (TextView) convertView.findViewById(R.id.captionTextView);
            holder.revealButton = (Button) convertView.findViewById(R.id.revealButton);
            holder.video = (WebView) convertView.findViewById(R.id.videoWebView);
            convertView.setTag(holder);
        }

        else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Image image = images.get(position);

        String title = image.getTitle();

        SpannableStringBuilder builder = new SpannableStringBuilder();

        SpannableString text = new SpannableString(title);
        // Black colour and bold both cover the full title; INCLUSIVE_INCLUSIVE makes the bold span
        // also cover text inserted at its edges.
        text.setSpan(new ForegroundColorSpan(Color.BLACK), 0, title.length(), 0);
        StyleSpan bss = new StyleSpan(Typeface.BOLD);
        text.setSpan(bss, 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        text.setSpan(new RelativeSizeSpan(1.5f), title.length(), title.length(), 0);
        builder.append(text);

        holder.title.setText(builder, TextView.BufferType.SPANNABLE);

        // Only a media type of "img" (any case) shows the ImageView; every other value is treated
        // as embedded video markup.
        if (image.getMediaType().equalsIgnoreCase("img")){

            holder.image.setVisibility(View.VISIBLE);
            holder.video.setVisibility(View.GONE);
            // a blurred image opens full screen itself; a plain one leaves the tap to the list's
            // item click, so a recycled row drops its old listener and its clickable state
            holder.image.setOnClickListener(null);
            holder.image.setClickable(false);

            // endsWith is case-sensitive, so for example "photo.JPG" fails this test and takes the
            // plain load below, without blur.
            if (image.getUrl().endsWith("png") || image.getUrl().endsWith("jpg") || image.getUrl().endsWith("jpeg")){
                // 0 means a plain load; any non-zero value blurs the picture and makes it
                // tappable.
                if(image.getBlurred()==0){
                    Ion.with(holder.image)
                            .placeholder(R.drawable.gray)
                            .load(image.getUrl());
                }

                else {

                    //blur image
                    Ion.with(holder.image)
                            .transform(new StackBlurTransformation(25))
                            .placeholder(R.drawable.gray)
                            .load(image.getUrl());

                    holder.image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Ion.with(holder.image)
                                    .placeholder(R.drawable.gray)
                                    .load(image.getUrl());

                            // On the first tap the reveal button is still shown, so the tap only
                            // unblurs and hides the button; on the second tap isShown is false and
                            // the full-screen viewer opens.
                            if (!holder.revealButton.isShown()) {
                                Intent i = new Intent(mContext, FullscreenImageViewActivity.class);
                                i.putExtra("image", image.getUrl());
                                i.putExtra("text", image.getTitle());
                                i.putExtra("caption", image.getCaption());
                                // With no source, empty strings are still sent, so the viewer
                                // always receives both keys.
                                if (image.getSource().length() > 0) {
                                    i.putExtra("source", image.getSource());
                                    i.putExtra("sourceURL", image.getSourceURL());
                                } else {
                                    i.putExtra("source", "");
                                    i.putExtra("sourceURL", "");
                                }
                                // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when
                                // mContext is not an Activity context.
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(i);
                            }

                            holder.revealButton.setVisibility(View.GONE);
                        }
                    });
                }

            }
            else {
                // Pictures without a png, jpg or jpeg ending load without blur, whatever their
                // blurred flag says.
                Ion.with(holder.image)
                        .placeholder(R.drawable.gray)
                        .load(image.getUrl());
            }
        }

        else {

            holder.image.setVisibility(View.GONE);
            holder.video.setVisibility(View.VISIBLE);

            // JavaScript and plugins are enabled so that embedded player markup can run; the
            // item's url string is placed directly into the page body as HTML.
            holder.video.getSettings().setJavaScriptEnabled(true);
            holder.video.getSettings().setPluginState(WebSettings.PluginState.ON);
            holder.video.setWebChromeClient(new WebChromeClient() {});
            String html = "<html><body>"+image.getUrl()+"</body></html>";
            holder.video.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        }

        if (image.getCaption().length() >0){

            String caption = image.getCaption();

            SpannableStringBuilder builderCaption = new SpannableStringBuilder();

            SpannableString captionSpannable = new SpannableString(caption);
            captionSpannable.setSpan(new ForegroundColorSpan(Color.GRAY), 0, caption.length(), 0);
            builderCaption.append(captionSpannable);

            holder.caption.setText(builderCaption, TextView.BufferType.SPANNABLE);

            // The typeface is created from assets on each bind of a row that has a caption.
            Typeface type = Typeface.createFromAsset(mContext.getAssets(),"OpenSans.ttf");
            holder.caption.setTypeface(type);

            holder.caption.setVisibility(View.VISIBLE);
        }
        else {
            holder.caption.setVisibility(View.GONE);
        }

        // The source text opens sourceURL in whatever app handles ACTION_VIEW for that URI.
        if (image.getSource().length() > 0){
            holder.source.setText(image.getSource());
            holder.source.setVisibility(View.VISIBLE);
            holder.source.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse(image.getSourceURL());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    mContext.startActivity(intent);
                }
            });
        }
        else {
            holder.source.setVisibility(View.GONE);
        }

        // A recycled row may have had its reveal button shown for an earlier item, so the button
        // is shown or hidden here on every bind.
        if(image.getBlurred()==0){
            holder.revealButton.setVisibility(View.GONE);
        }
        else {
            holder.revealButton.setVisibility(View.VISIBLE);
        }

        holder.revealButton.setOnTouchListener(new TouchEffect());

        // The listener is replaced on every bind so that it refers to the image bound to this row
        // now.
        holder.revealButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Ion.with(holder.image)
                        .placeholder(R.drawable.gray)
                        .load(image.getUrl());
                holder.revealButton.setVisibility(View.GONE);
            }
        });

        return convertView;
    }

    /**
     * Caches a row's child views; the row's tag holds it between binds.
     */
    private static class ViewHolder {
        TextView title;
        TextView source;
        TextView caption;
        ImageView image;
        Button revealButton;
        WebView video;
    }

}
