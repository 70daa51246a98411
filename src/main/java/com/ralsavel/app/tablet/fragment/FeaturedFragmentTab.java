/*
 * Shows one featured post as a title and an image inside a tab, and opens the featured-post slide
 * activity when the image is tapped. newInstance packs the post, the whole featured list and this
 * tab's index into the arguments bundle, onCreate unpacks them into fields, and onCreateView binds
 * them to the layout. The click handler also reads "categoryID" from the parent fragment's
 * arguments, so this tab must be hosted as a child fragment whose parent carries that key.
 */
package com.ralsavel.app.tablet.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsavel.app.FeaturedPostDetailSlideActivity;
import com.ralsavel.app.RalsaVel;
import com.ralsavel.app.R;
import com.ralsavel.app.model.Post;

import java.util.ArrayList;

public class FeaturedFragmentTab extends Fragment {

    private Post post;
    private ArrayList<Post> featuredPosts;
    private int fragmentPosition;
    private OnFragmentInteractionListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param post the post shown by this tab.
     * @return A new instance of fragment FeaturedFragmentTab.
     */
    public static FeaturedFragmentTab newInstance(Post post, ArrayList<Post> posts, int position) {
        // Values go into the arguments bundle rather than straight into fields because the
        // framework keeps arguments when it recreates the fragment.
        FeaturedFragmentTab fragment = new FeaturedFragmentTab();
        Bundle args = new Bundle();
        args.putSerializable("post", post);
        args.putSerializable("posts", posts);
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this no-argument constructor, so state must come
     * from arguments.
     */
    public FeaturedFragmentTab() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults (null post and list, position 0), as
        // happens when the fragment is built with this constructor instead of newInstance.
        if (getArguments() != null) {
            post = (Post) getArguments().getSerializable("post");
            // Unchecked cast; it holds only because newInstance stored an ArrayList of Post under
            // this key.
            featuredPosts = (ArrayList<Post>) getArguments().getSerializable("posts");
            fragmentPosition = getArguments().getInt("position");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_featured_tab, container, false);

        /** Set title text */
        TextView featuredTextview = (TextView) rootView.findViewById(R.id.featuredTextview);
        featuredTextview.setText(post.getPostTitle());

        /** Set image */
        ImageView featuredImageView = (ImageView) rootView.findViewById(R.id.featuredImageView);
        // The image goes through the application singleton's shared loader with its shared display
        // options.
        RalsaVel.getInstance().imageLoader.displayImage(post.getPostImage(), featuredImageView, RalsaVel.getInstance().options);

        featuredImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The detail screen receives the single post, the full featured list and this
                // tab's index in the same way the tab itself received them.
                Intent i = new Intent(getActivity(), FeaturedPostDetailSlideActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("post", post);
                bundle.putSerializable("posts", featuredPosts);
                i.putExtras(bundle);
                i.putExtra("position", fragmentPosition);
                // getParentFragment() and its arguments must be non-null here, or the tap ends in
                // an exception.
                i.putExtra("categoryID", getParentFragment().getArguments().getInt("categoryID"));
                startActivity(i);
            }
        });

        return rootView;
    }

    /**
     * Forwards the post only while a listener is set, and onDetach clears it so nothing is called
     * after detachment.
     */
    public void onButtonPressed(Post post) {
        if (mListener != null) {
            mListener.onFragmentInteraction(post);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Listener notified of post interactions in this fragment.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Post post);
    }

}
